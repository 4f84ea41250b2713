/*
 * IntentService that records a finished download in a cache index file that may not be loaded.
 * Under the saver's per-name lock it picks a map in this order: the map registered for
 * AUDIO_CACHE_FILENAME, else the file read from disk, else a new empty map. It marks KEY as saved
 * and DOWNLOADED at PATH, then writes the file back. It answers SAVED or ERROR by local broadcast,
 * copying the request's extras.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download made for a cache index file other than the selected one in that file:
 * SET_DOWNLOADED marks KEY saved and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME. Started with
 * startForegroundService, so it enters the foreground on every start.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String P = "com.alnotor.musikdjterbaruofflinefreedownload.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // before any stopSelf, on every start, as startForegroundService requires
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        String action = P + "AudioCacheUpdater.broadcast.ERROR";
        try
        {
            // The lock is held across read, change and write, so a save of the same file cannot
            // land in between and lose this entry.
            synchronized (AudioCacheSaver.writeLock(name))
            {
                // the registered map if the file is in use, else the file itself
                AudioCacheMap map = AudioCacheService.getCacheMap(name);
                if (map == null)
                    map = AudioCacheLoader.readFile(this, name);
                if (map == null)
                    map = new AudioCacheMap(null);
                map.setPath(key, path);
                map.setSaved(key, true);
                // On a registered map this also reaches its status listener.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, name, map);
            }
            action = P + "AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException | JSONException | RuntimeException e)
        {
            // answered with ERROR below
        }
        // echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent.getExtras()));
    }
}
