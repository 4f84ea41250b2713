/*
 * The calls screens make on the download cache. They cover choosing the cache index file and
 * starting, queueing and cancelling downloads. They also cover reading or changing one uri's
 * entry: saved flag, state, stored path and playback progress.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.PendingIntent;

/**
 * The calls the screens make on the bound download cache, AudioCacheService. Uris are the cache
 * keys, the tracks' own uris.
 */
public interface AudioCacheApi
{
    /**
     * Called whenever a uri's cache state is set.
     */
    interface StatusListener
    {
        /**
         * AudioCacheMap.setState calls this on the thread that set the state, after the entry's
         * lock is released.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    /**
     * Makes file, a plain name in the app's files folder, the selected cache index.
     */
    void selectFile(String file);

    /**
     * Deletes the downloaded file of uri; false if uri is not cached.
     */
    boolean deleteCache(String uri);

    /**
     * Downloads uri into the cache folder; autoplayIntent is sent once the file is there if
     * autoplay is set.
     */
    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Stops the download of uri, if one is running.
     */
    void cancelDownload(String uri);

    /**
     * Downloads uri with no overwrite and no autoplay.
     */
    boolean queueDownload(String uri);

    /**
     * The cached file's path, never null.
     */
    String getFilePath(String uri);

    /**
     * True if uri is tracked and its file is saved.
     */
    boolean isCached(String uri);

    /**
     * True if uri has an entry in the selected cache.
     */
    boolean isTracked(String uri);

    /**
     * A snapshot of uri's entry, never null.
     */
    CacheItem getCacheItem(String uri);

    /**
     * Stores the playback position of uri, in ms.
     */
    void setProgress(String uri, int progress);

    /**
     * Marks whether uri's file counts as downloaded; isCached reads this flag.
     */
    void setSaved(String uri, boolean saved);

    /**
     * Sets the download state of uri's entry.
     */
    void setStatus(String uri, CacheItem.CacheState state);

    /**
     * Folds the legacy cache index file into the selected one and deletes it.
     */
    void mergeAndDelete(String file);
}
