/*
 * Reads an asset's artist, album and year in a background task. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and builds TrackDetails from it.
 * onPostExecute then hands that result, or null, to the callback.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset. Run as execute(new AssetFileDescriptor[]{afd}); the
 * descriptor is closed when the tags are read.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor covers only a slice of the
            // file it points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // The file cannot be decoded: the callback gets null.
            return null;
        } finally {
            // Both clean-ups run on success and on failure, each in its own try, so a failing
            // release still lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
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
