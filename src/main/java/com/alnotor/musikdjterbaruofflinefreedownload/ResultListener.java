package com.alnotor.musikdjterbaruofflinefreedownload;

/**
 * Receives the outcome of a TrackResolveTask on the main thread. A failure is reported by
 * onFailed, followed by onResolved with ShoutcastInfo.empty(), so the waiting dialog always closes.
 */
interface ResultListener {
    /**
     * The status of the stream, or ShoutcastInfo.empty() after a failure.
     */
    void onResolved(ShoutcastInfo info);

    /**
     * The status page of the stream at url could not be read: code -1 when it could not be
     * fetched, -3 when it is in another format.
     */
    void onFailed(String url, int code);
}
