package com.alnotor.musikdjterbaruofflinefreedownload;

/**
 * Receives the result of AssetMetadataTask or RemoteMetadataTask on the main thread.
 */
interface TrackInfoCallback {
    /**
     * The tags of the track, or null when they cannot be read.
     */
    void onTrackDetails(TrackDetails details);
}
