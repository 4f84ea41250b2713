/*
 * IntentService that writes a registered AudioCacheMap to its index file. onStartCommand enters
 * the foreground with a quiet notification that AudioCacheUpdater reuses. onHandleIntent looks up
 * the map that AudioCacheService registered under FILENAME and writes its JSON under the per-name
 * lock both services share. It then answers with a local broadcast that copies the request's
 * extras.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * folder, and always replies SAVED or ERROR. Started with startForegroundService, so it enters the
 * foreground on every start.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String P = "com.alnotor.musikdjterbaruofflinefreedownload.";

    /**
     * Id of the saver's and updater's foreground notification; R.id.audio_download_notification
     * belongs to AudioCacheService.
     */
    static final int NOTIFICATION_ID = 0x5A7E;

    /**
     * One lock for each file name, shared with AudioCacheUpdater, so two writes of a file never
     * overlap.
     */
    private static final ConcurrentHashMap<String, Object> writeLocks = new ConcurrentHashMap<>();

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    static Object writeLock(String name)
    {
        // Two threads racing on a new name both end up with the same object, because the second
        // putIfAbsent keeps the first. Locks are never removed, so there is one per name ever
        // used.
        writeLocks.putIfAbsent(name, new Object());
        return writeLocks.get(name);
    }

    /**
     * Writes map to the named file of the app's files folder; the caller holds writeLock(name).
     */
    static void writeFile(Context context, String name, AudioCacheMap map) throws IOException, JSONException
    {
        // The text is built before the file is opened, so a JSON failure leaves the old file
        // untouched; once the output is opened, the old contents are replaced.
        byte[] data = map.toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(name, MODE_PRIVATE);
        try
        {
            out.write(data);
        }
        finally
        {
            // Closed in finally so a failed write does not leak the stream.
            out.close();
        }
    }

    /**
     * The quiet notification the saver and updater show while they run.
     */
    static Notification buildNotification(Context context)
    {
        // Uses the "audio_cache" channel, which AudioService.buildNotification creates on Android
        // O and later.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // before any stopSelf, on every start, as startForegroundService requires
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(P + "extra.FILENAME");
        String action = P + "AudioCacheSaver.broadcast.ERROR";
        // With no map registered under the name, nothing is written and the answer stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        if (map != null)
        {
            try
            {
                // Taking the lock keeps this write from interleaving with AudioCacheUpdater
                // writing the same file.
                synchronized (writeLock(name))
                {
                    writeFile(this, name, map);
                }
                // SAVED is set only after writeFile returns without throwing.
                action = P + "AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException | RuntimeException e)
            {
                // answered with ERROR below
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent.getExtras()));
    }
}
