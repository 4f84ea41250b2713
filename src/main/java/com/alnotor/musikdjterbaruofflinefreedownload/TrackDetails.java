package com.alnotor.musikdjterbaruofflinefreedownload;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track that the track-info dialog shows. A tag the file lacks is null.
 */
final class TrackDetails {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackDetails(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
