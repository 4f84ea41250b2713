/*
 * Holds one track's cache record: its download or playback state, whether the file is on disk, the
 * stored path and a playback position. Other code reads and sets these package-visible fields
 * directly.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

/**
 * One entry of the download cache: the state of a track's download and playback, and the file
 * it is stored in.
 */
public class CacheItem
{
    /**
     * Broadcast and stored by name(), so the constants must keep their names.
     */
    public enum CacheState
    {
        NONE,
        READY,
        /**
         * Waiting to download; kept across save and load so the screens can queue it again.
         */
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        // playback marks set by the screens
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True once the file is downloaded and on disk.
     */
    boolean saved;
    /**
     * A fresh item starts as NONE, so it counts as untracked until some code assigns a state.
     */
    CacheState state = CacheState.NONE;
    /**
     * Path of the stored file; empty if none.
     */
    String fileName = "";
    /**
     * Playback position, in ms.
     */
    int progress;

    /**
     * A new item for an untracked uri: not saved, NONE, no file.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
