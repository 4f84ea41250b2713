/*
 * Fetches a remote file's metadata in the background and hands it to the callback: doInBackground
 * points a MediaMetadataRetriever at the url, builds TrackDetails from it and releases the
 * retriever on every path. onPostExecute then passes the result, or null, to the callback.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote file. Run as execute(new String[]{url}).
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map treats the string as a network url; the map is empty,
            // so no extra headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // The url cannot be reached or decoded: the callback gets null.
            return null;
        } finally {
            try {
                // Released in finally, so it is freed on success and on failure alike; an
                // IOException from release is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always answers, with null on failure; otherwise the waiting dialog stays open.
     */
    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
