package com.alnotor.musikdjterbaruofflinefreedownload;

/**
 * The SHOUTcast v1 status of a live stream, as its /7.html page gives it.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /** The song title; never null. */
    String title = "";

    /**
     * The one shared instance that stands for "no status"; callers compare it with ==.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title, or "" when there is none.
     */
    String getTitle() {
        return title;
    }
}
