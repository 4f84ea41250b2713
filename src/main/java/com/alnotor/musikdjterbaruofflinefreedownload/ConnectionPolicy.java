/*
 * Fixed switches that the cache and screens consult before downloading, deleting or using cached
 * files; every one always returns true.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

/**
 * Gates the cache's network and storage work. Nothing configures a policy, so everything is
 * allowed.
 */
public class ConnectionPolicy
{
    /**
     * Whether AudioCacheService may start downloads and delete cached files.
     */
    static boolean isAllowed()
    {
        return true;
    }

    /**
     * Whether cached files may be used; when false the screens treat them as missing.
     */
    static boolean isCacheAllowed()
    {
        return true;
    }

    /**
     * Whether the screens may queue QUEUED downloads again.
     */
    static boolean isDownloadAllowed()
    {
        return true;
    }
}
