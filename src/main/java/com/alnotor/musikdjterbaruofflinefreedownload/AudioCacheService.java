/*
 * Tracks cached audio downloads in an AudioCacheMap per cache file and drives separate download,
 * save, load and update services through explicit intents, reacting to their local broadcasts in
 * four inner receivers. Requests arrive as onStartCommand actions or as AudioCacheApi calls
 * through the binder. Each download taken on by startDownload raises activeCount and holds the
 * service in the foreground; replies that end a pending or current download call finishOne, which
 * saves a changed map and leaves the foreground at zero. A static registry keeps maps by file name
 * beyond one instance, and savingFile and loadingFile stop the same save or load from starting
 * twice.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    // =========================================================================
    // Fields
    // =========================================================================

    private String currentFile = "";
    /**
     * Name of the file a save is running for, set by startSaver and cleared when the saver reports
     * SAVED, CANCELLED or ERROR for that name. It is null until onCreate sets it to empty; while
     * it matches, startSaver refuses a second save of the same name.
     */
    private String savingFile;
    /**
     * Name of the file a normal load is running for; startLoader sets it and skips a load of the
     * same name while it is set, and the loader receiver clears it on the matching reply.
     * Merge-and-delete loads never set it.
     */
    private String loadingFile;
    /**
     * When non-empty, names a file to load once the running save ends; each saver reply for
     * savingFile starts that load and clears it, and startLoader and a matching LOADED reply also
     * clear it.
     */
    private String queuedFile = "";

    /**
     * hasChanged() compares the two: a change at 1000 ms and a save at 900 ms count as unsaved.
     * lastSaveTime is the time the save started, which the SAVED reply echoes, so changes made
     * while the save was in flight still count as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Built once by buildNotification and reused, so text and progress set on it for one
     * notification remain on later builds until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service is waiting on; set to null rather than left empty whenever
     * the last entry is removed, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startDownload calls past the pending check not yet balanced by finishOne;
     * finishOne keeps it from going below zero.
     */
    private int activeCount;

    /**
     * Static, so it outlives any single service instance; created on the first putCacheMap with a
     * non-empty name, as a ConcurrentHashMap that tolerates access from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Turns the outcome of a deletion reported by a map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.DeletionListener mapListener = new AudioCacheMap.DeletionListener()
    {
        @Override
        public final void onDeleted(final String fromUri, final String toPath, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Package-private and replaced by reference when switching or merging files; the initializer
     * gives it only the deletion listener, and onCreate adds statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * When non-null, receives every status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Attached in onCreate and whenever switchCache or mergeFile installs a new cacheMap. Stamping
     * lastChangeTime on every change makes hasChanged true until a save started later than this
     * reports SAVED; the state goes out as its enum name in the STATUS extra.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.STATUS", status.name());
            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(uri, status);
        }

    };

    // Service handlers and broadcasters
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    // =========================================================================
    // Nested classes
    // =========================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // =====================================================================
        // Events
        // =====================================================================

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A downloader reply is handled only if its URI is tracked by cacheMap or the reply
            // names the current file; anything else is dropped, except that a DOWNLOADED reply for
            // another file is still passed to the updater.
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the same file was selected. Example: a
            // download started under file "a" echoes "a"; if "b" has since been selected, current
            // is false and the reply counts only if cacheMap still tracks the URI.
            boolean current = (fileName != null) && fileName.equals(currentFile);

            // Tested in its own if rather than as part of the chain below, so for a DOWNLOADING
            // action the DOWNLOADED test and its else-if chain also run, though none of those
            // actions match.
            if ("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI");
                if (uri != null && !uri.isEmpty() && (current || cacheMap.contains(uri)))
                {
                    String path = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending even when startDownload did not add it, so its
                    // later DOWNLOADED, CANCELLED or ERROR reply calls finishOne; finishOne clamps
                    // activeCount at zero when no startDownload call raised it.
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI");
                if (uri != null && !uri.isEmpty())
                {
                    if (current || cacheMap.contains(uri))
                    {
                        String path = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH");
                        cacheMap.setSaved(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        // Fires the caller's PendingIntent after the download completes; a
                        // PendingIntent that has been cancelled throws CanceledException, which is
                        // caught so the rest of the reply is still handled.
                        if (intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplay = intent.getParcelableExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY_INTENT");
                            if (autoplay != null)
                            {
                                try {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }
                        // Read before removePending, which would otherwise make isPending false
                        // and skip finishOne.
                        boolean active = current || isPending(uri);
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        if (active)
                            finishOne();
                    }
                    // This runs whether or not cacheMap tracks the URI, so a tracked URI from
                    // another file gets both the DOWNLOADED broadcast above and an updater run;
                    // startUpdater does nothing when the echoed file name is null or empty.
                    if (!current)
                    {
                        // add to/update cache
                        String destPath = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, fileName, uri, destPath, intent);
                    }
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI");
                if (uri != null && !uri.isEmpty() && (current || cacheMap.contains(uri)))
                {
                    long progressBytes = intent.getLongExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH");
                    // Only the last path segment is shown, e.g. "/x/cache/song.mp3" shows
                    // "song.mp3"; with no path the text is empty.
                    String text = (path != null) ? baseName(path) : "";

                    Notification notification = buildNotification()
                        .setContentText(text)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Same id as the notification passed to startForeground, so each update
                    // replaces the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI");
                if (uri != null && !uri.isEmpty())
                {
                    if (current || cacheMap.contains(uri))
                    {
                        // The state is recorded for any tracked URI, but activeCount only drops
                        // for a reply about the current file or a URI still pending.
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(uri))
                        {
                            removePending(uri);
                            finishOne();
                        }
                    }
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI");
                if (uri != null && !uri.isEmpty())
                {
                    if (current || cacheMap.contains(uri))
                    {
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.ERROR_MESSAGE");

                        // Without a message the generic broadcastError goes out instead, with an
                        // empty FILE extra.
                        if (message != null && message.length() > 0)
                        {
                            // the message is passed in the FILE extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // Same rule as CANCELLED: a pending or current reply ends one active
                        // download, others only change the state.
                        if (current || isPending(uri))
                        {
                            removePending(uri);
                            finishOne();
                        }
                    }
                }
            }
        }

    }

    // =========================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        // =====================================================================
        // Events
        // =====================================================================

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each saver reply is acted on only if it names savingFile; a reply for an earlier
            // save that a later startSaver call displaced, or any reply arriving after savingFile
            // was reset, is ignored.
            if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");

                if ((fileName != null) && (fileName.equals(savingFile)))
                {
                    // the time the save started, echoed by the saver
                    lastSaveTime = intent.getLongExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TIMESTAMP", System.currentTimeMillis());
                    // broadcast "saved" message
                    broadcastSaved(fileName);
                    // Cleared so a later startSaver for the same name is no longer refused.
                    savingFile = "";
                    // A queued load starts only once no save is in flight, and is cleared so it
                    // runs once.
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // cancellation of save operation
                String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");

                if ((fileName != null) && (fileName.equals(savingFile)))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and
                    // the next finishOne or onDestroy saves again.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // error saving cache contents to disk
                String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");

                if ((fileName != null) && (fileName.equals(savingFile)))
                {
                    // As with cancellation, lastSaveTime is not moved, so the unsaved changes stay
                    // flagged for a later save.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    // =========================================================================

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        // =====================================================================
        // Events
        // =====================================================================

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED is handled in one of three ways: a merge-and-delete result is merged into the
            // current state, a load of the current file makes its map current, and a load of a
            // file no longer current only clears loadingFile.
            if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");

                if ((fileName != null) && !fileName.isEmpty())
                {
                    // If mergeFile returns false the handler falls out with no broadcast; the
                    // else-if branches below belong to this flag test, so they are skipped too.
                    if (intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.MERGE_AND_DELETE", false))
                    {	/* merge-and-delete operation */
                        if (mergeFile(AudioCacheService.this, fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    }
                    else if (fileName.equals(currentFile))
                    {
                        // mark current cache as loaded
                        switchCache(fileName, true);
                        // The file just loaded no longer needs to wait in the queue.
                        if (fileName.equals(queuedFile))
                            queuedFile = "";
                        // Stamped so the merged states count as unsaved and the next save writes
                        // them out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after switchCache: when no map is registered for the name,
                        // switchCache calls startLoader, which still sees loadingFile equal to the
                        // name and does not start a second load.
                        loadingFile = "";
                    }
                    else if (fileName.equals(loadingFile))
                    {
                        // a load for a file that is no longer current has ended too
                        loadingFile = "";
                    }
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // cancellation of load operation
                String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");

                // Only a cancellation for the running load is rebroadcast; others are ignored.
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // cache file not found
                String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");

                if (intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.MERGE_AND_DELETE", false))
                {	/* merge-and-delete operation */
                    // The flag stops mergeAndDelete from asking for this file again. fileName may be
                    // null here; markNotFound ignores null or empty names.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // A missing file for a normal load is reported as a generic error with no file
                // name.
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // error loading cache file
                String fileName = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");

                // A failed merge load is dropped silently and, unlike FILE_NOT_FOUND, sets no
                // not-found flag, so a later mergeAndDelete asks for the file again.
                if (intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.MERGE_AND_DELETE", false))
                {	/* merge-and-delete operation */
                    return;
                }

                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    // =========================================================================

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Updater replies carry the URI under KEY, where startUpdater put it.
            if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.KEY");

                if ((uri != null) && !uri.isEmpty())
                {
                    String destPath = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PATH");

                    // Same autoplay handling as the downloader's DOWNLOADED reply; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplay = intent.getParcelableExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY_INTENT");
                        if (autoplay != null)
                        {
                            try {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }

                    // DOWNLOADED is rebroadcast in both cases; only a pending URI also ends one
                    // active download.
                    if (isPending(uri))
                    {
                        removePending(uri);
                        broadcastDownloaded(uri, destPath);
                        finishOne();
                    }
                    else
                        broadcastDownloaded(uri, destPath);
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.KEY");

                // Cancelled or failed updates only settle the bookkeeping for pending URIs;
                // nothing is rebroadcast.
                if ((uri != null) && !uri.isEmpty() && isPending(uri))
                {
                    removePending(uri);
                    finishOne();
                }
            }
            else if ("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.KEY");

                if ((uri != null) && !uri.isEmpty() && isPending(uri))
                {
                    removePending(uri);
                    finishOne();
                }
            }
        }
    }

    // =========================================================================
    // Private methods
    // =========================================================================

    private static void markNotFound(Context context, String fileName)
    {
        // Stores a "notfound_" flag for the name in the service's private preferences, which
        // mergeAndDelete reads to skip the name. apply writes to disk in the background but
        // changes the in-memory preferences at once, so a read right after sees the flag. Null or
        // empty names are ignored.
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();   // asynchronous
                }
            }
        }
    }

    /**
     * Loads the file named fileName into the current state. The loaded map absorbs the in-memory
     * states, becomes cacheMap and is registered under currentFile. Returns false if fileName is
     * empty, equals currentFile, or has no registered map.
     */
    private static boolean mergeFile(AudioCacheService service, String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFile))
        {
            // Without a map registered under fileName the merge ends here with false, and the file
            // is neither deleted nor flagged.
            AudioCacheMap loaderMap = getCacheMap(fileName);
            if (loaderMap == null)
                return false;

            if (loaderMap != null)
            {
                // The loaded map takes over this service's listeners because it is about to become
                // cacheMap.
                loaderMap.deletionListener = service.mapListener;
                loaderMap.statusListener = service.statusListener;

                if (loaderMap != service.cacheMap && service.cacheMap != null)  // if maps are different
                {
                    // The loaded map absorbs the in-memory states, so downloads tracked only in
                    // memory are kept.
                    loaderMap.merge(service.cacheMap);
                }

                service.cacheMap = loaderMap;
                // Registered under currentFile before the entry for fileName is removed below, so
                // the merged map stays reachable by name. An empty currentFile is ignored by
                // putCacheMap.
                putCacheMap(service.currentFile, service.cacheMap);
            }

            // delete loaded file
            File cacheFile = service.getFileStreamPath(fileName);
            // getFileStreamPath resolves the name inside the app's private files directory; the
            // deletion below is given its absolute path.
            String path = cacheFile.getAbsolutePath();
            if (cacheFile.exists())
            {
                // issue call to delete file; the result is ignored
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                    }
                })).execute(path);
            }

            // Flagged even when no file existed, so mergeAndDelete will not request this name
            // again.
            markNotFound(service, fileName);

            // release the loader's map
            if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                cacheRegistry.remove(fileName);
            // True once the merge has happened; the outcome of the file deletion does not affect
            // it.
            return true;
        }
        return false;
    }

    private static void startUpdater(AudioCacheService service, String fileName, String uri, String path, Intent sourceIntent)
    {
        // All three values are required; a reply without an echoed file name, URI or path is not
        // forwarded.
        if (fileName == null || fileName.isEmpty())
            return;
        if (uri == null || uri.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;

        // An explicit component, so only AudioCacheUpdater receives this intent.
        Intent intent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);

        // All downloader extras, such as AUTOPLAY and its PendingIntent, are copied first, and the
        // three puts below then override any of the same name.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.KEY", uri);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PATH", path);

        // startForegroundService lets the start go through while the app is in the background on
        // newer Android versions; the platform then requires the started service to call
        // startForeground soon after.
        ContextCompat.startForegroundService(service, intent);
    }

    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        // Null or empty names are ignored; a null map removes the entry, so putCacheMap(name,
        // null) releases it.
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null)
            {
                if (map != null)
                    cacheRegistry.put(fileName, map);
                else
                    cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
        {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Saves under currentFile only; with no file selected startSaver ignores the empty name and
     * the change flag stays set.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves cacheMap whatever its name, so a SAVE_CACHE request with a different FILENAME writes
     * the current records under that name.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * loadingFile is set before the service starts, so an immediate repeat call is skipped; a
     * request for a name already loading does nothing, even if that load began under an earlier
     * selection.
     */
    final void startLoader(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (!fileName.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(queuedFile))
                    queuedFile = "";
            }
        }
    }

    /**
     * A save of a different name while one is running replaces savingFile. Example: with "a" being
     * saved, startSaver("b") makes savingFile "b", and the later SAVED reply for "a" fails the
     * match and is ignored, leaving lastSaveTime unchanged.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!(fileName.equals(savingFile))))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // the map is kept in the static registry under its file name
            putCacheMap(fileName, map);
            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME", fileName);
            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TIMESTAMP", System.currentTimeMillis());

            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under fileName, a fresh empty map is registered and loaded, and the old
     * states are not carried over even when andMerge is true. Otherwise the registered map is
     * reused and gets this service's listeners.
     */
    private void switchCache(String fileName, boolean andMerge)
    {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null)
        {
            newMap = new AudioCacheMap(mapListener);
            newMap.statusListener = statusListener;
            cacheMap = newMap;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        }
        else
        {
            newMap.deletionListener = mapListener;
            newMap.statusListener = statusListener;
            // switch map by reference
            if (andMerge)
            {
                // merge existing download states into new AudioCacheMap
                if ((cacheMap != null) && (newMap != cacheMap))
                    newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set in both branches after the map swap, so currentFile and cacheMap change together.
        currentFile = fileName;
    }

    /**
     * Both times start at zero, so a fresh instance reports no change until a status change or a
     * load is stamped.
     */
    private boolean hasChanged()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; ongoing and
     * alert-once, so repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder buildNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a URI twice keeps one entry.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Dropping the set once it is empty keeps the null-means-none rule that isPending relies on.
     */
    private void removePending(String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Example: two downloads start and activeCount is 2; the first reply brings it to 1 and
     * nothing else happens; the second brings it to 0, which saves a changed map under currentFile
     * and removes the foreground notification. A call at zero goes to -1, is reset to 0 and
     * repeats the save check.
     */
    private void finishOne()
    {
        --activeCount;
        if (activeCount <= 0)
        {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A null URI or no pending set gives false.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Cuts at the last forward slash, or at the last backslash when there is no forward slash.
     * Example: "/x/y/song.mp3" gives "song.mp3", c:\a\b.mp3 gives "b.mp3", "song.mp3" stays as it
     * is, and null gives "".
     */
    private static String baseName(String name)
    {
        if (name == null)
            return "";

        int i = name.lastIndexOf('/');
        if (i < 0)
            i = name.lastIndexOf('\\');
        if (i >= 0)
            name = name.substring(i+1);
        return name;
    }

    // =========================================================================
    // Methods
    // =========================================================================

    final void broadcastError()
    {
        // Sends ERROR with an empty FILE extra and no message, for failures with nothing specific
        // to report.
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, fills FILE with the URI and adds ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", fromUri);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by save and load cancellations; the file name tells listeners which one ended.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader receiver and the updater receiver, so a listener can see
     * DOWNLOADED for one URI more than once.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", fromUri);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", fromUri);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // =========================================================================
    // Overrides
    // =========================================================================

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients
        // reach the AudioCacheApi methods.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;    // onRebind() will be called if unbound
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast go through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create notification channels for Oreo forward
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE | Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Low importance with no badge, lights or vibration; the id matches the one
            // buildNotification uses.
            notificationManager.createNotificationChannel(channel);
        }

        // reuse cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(mapListener);

        // The map gets statusListener here because its field initializer sets only the deletion
        // listener.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to empty once the saver receiver is registered, so startSaver compares
                // against an empty name rather than null.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no reply reaches this instance while it shuts down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged lets the final save start even while a save
            // of the same name is still running.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The reply to this final save is not received here, since the saver receiver is already
        // gone.
        saveIfChanged();

        // Detached so a map still held in the static registry no longer calls back into this
        // destroyed instance.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent must carry an action; each known action maps to one API method, and unknown
        // actions do nothing.
        String action = intent.getAction();

        // START only brings the service up; onCreate has done all the setup.
        if (action.equals("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.SAVE_CACHE"))
        {
            String save_file = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");
            // With no FILENAME the current file is used; if neither is set, saveCache gets an
            // empty name and startSaver ignores it.
            if ((save_file == null || save_file.length() == 0) && (currentFile != null && currentFile.length() > 0))
                save_file = currentFile;
            // ONLY_IF_CHANGED skips the save when no status change is newer than the last save
            // start.
            if (!intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveCache(save_file);
        }
        else if (action.equals("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.LOAD_CACHE"))
        {
            String load_file = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME");
            // Same fallback; startLoader ignores an empty name or one already loading.
            if ((load_file == null || load_file.length() == 0) && (currentFile != null && currentFile.length() > 0))
                load_file = currentFile;

            startLoader(load_file);
        }
        else if (action.equals("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY", false);
            // The PendingIntent extra is passed on as it is, null when absent.
            startDownload(uri, overwrite, autoplay,
                intent.getParcelableExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI");
            deleteCache(uri);
        }

        // START_NOT_STICKY, so the system does not recreate the service after killing it; a later
        // start or bind creates it again.
        return START_NOT_STICKY;
    }

    // =========================================================================
    // Implementation -- AudioCacheApi
    // =========================================================================

    @Override
    public final void selectFile(final String fileName)
    {
        // fileName must not be null. Selecting the current file is a no-op.
        if (fileName.length() > 0)
        {
            if (cacheMap != null)
            {
                // Selecting the current file changes nothing.
                if (fileName.equals(currentFile))
                {
                    return;
                }
                // no file selected yet: take over the new file, merging current states
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(fileName, true);
                    return;
                }
                // save current map
                putCacheMap(currentFile, cacheMap);
                // The old map is registered and saved under its own name before switchCache
                // replaces cacheMap; the new file then starts without those states since andMerge
                // is false. Example: with "a" current, selectFile("b") saves "a", then reuses or
                // loads "b" unmerged.
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null, with no save of the old file.
            switchCache(fileName, false);
        }
    }

    @Override
    public final boolean deleteCache(final String uri)
    {
        // deletion only proceeds while the connection policy allows it
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && ConnectionPolicy.isAllowed())
        {
            // An untracked or uncached URI returns false with no change.
            if (cacheMap.isCached(uri))
            {
                final String path = cacheMap.getFilePath(uri);
                // A cached entry with an empty path returns true without any change.
                if ((path != null) && (path.length() > 0))
                {
                    File file = new File(path);
                    // Deletion runs in FileDeleteTask and the map is updated in its callback, so
                    // true here means the deletion was issued, not that it finished.
                    if (file.exists())
                    {
                        // issue call to delete file
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success)
                            {
                                // On completion,
                                // notify that this file is deleted
                                if (success)
                                {
                                    cacheMap.setSaved(uri, false);
                                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    // On failure the entry stays cached and the error names the
                                    // path.
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                        return true;
                    }
                    // no file for URI, pretend it was deleted
                    cacheMap.setSaved(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already pending returns true without raising activeCount or touching the
        // notification.
        if (isPending(uri))
        {
            return true;    // already in queue
        }

        Notification notification = buildNotification()
                .setContentText("")
                .build();

        // The count is raised before any check, so every call past the pending test holds the
        // service in the foreground until finishOne brings the count back to zero; the paths
        // that start no download call finishOne themselves.
        ++activeCount;
        // Calling startForeground on every accepted request also refreshes the notification with
        // the cleared text.
        startForeground(R.id.audio_download_notification, notification);

        // if current cache is still active
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0))
        {
            // if not overwriting downloads over existing cache entries
            if (!overwrite && cacheMap.isCached(uri))
            {
                // just return, no processing needed
                final String path = cacheMap.getFilePath(uri);
                final File file = new File(path);
                // The cached copy is used only while its file is still on disk; an entry whose
                // file is gone falls through and is downloaded again.
                if (file.exists())
                {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", uri);
                    cachedIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(cachedIntent);
                    // No download starts, so the count raised above is given back at once.
                    finishOne();
                    return true;
                }
            }

            // only allow downloads if connection policy allows it
            if (ConnectionPolicy.isAllowed())
            {
                // QUEUED until the downloader's DOWNLOADING reply moves it on.
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // make cache dir, if not already existing
                (new File(cacheMap.getDirectory())).mkdirs();

                // The path is created and stored in the map, and TO_PATH below reads it back
                // through getFilePath.
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);

                // queue download
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", uri);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY", autoplay);

                // locally used parameters:
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.OVERWRITE", false);

                // initialize array of unacceptable mime types
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                // The downloader is given text/html as a type to refuse.
                intent.putStringArrayListExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                // start download
                startService(intent);

                // Marked pending so a repeat request returns early and the reply ends this active
                // download.
                addPending(uri);

                return true;
            }
        }
        // Reached for a null map, an empty URI or a disallowed connection; the count is given back
        // and false tells the caller nothing started.
        finishOne();
        return false;
    }

    @Override
    public final void cancelDownload(String uri)
    {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0))
        {
            CacheItem.CacheState state = cacheMap.getState(uri);
            // Only a queued or running download is asked to stop; any CANCELLED reply is handled
            // by the downloader receiver, which sets the state and ends the active download.
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
            {
                Intent intent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", uri);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries currentFile like the download request, so the reply can be matched
                // against the current file.
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean queueDownload(String uri)
    {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return startDownload(uri, false, false, null);
    }

    @Override
    public final String getFilePath(String uri)
    {
        // Empty when there is no map, as after onDestroy.
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        return "";
    }

    @Override
    public final boolean isCached(String uri)
    {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }

    @Override
    public final boolean isTracked(String uri)
    {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        // An empty item rather than null when there is no map.
        return CacheItem.empty();
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        // Like the other setters, does nothing when there is no map.
        if (cacheMap != null)
        {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setSaved(String uri, boolean saved)
    {
        if (cacheMap != null)
        {
            cacheMap.setSaved(uri, saved);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(uri, state);
        }
    }

    @Override
    public final void mergeAndDelete(String fileName)
    {
        // fileName must not be null.
        if (fileName.length() > 0)
        {
            // The not-found flag set by markNotFound stops repeat requests for a name known to be
            // missing or already merged.
            boolean notfound = false;
            if (fileName.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notfound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (notfound)
                return;

            // The current file is not merged into itself; mergeFile checks this again when the
            // reply arrives.
            if (!fileName.equals(currentFile))
            {
                // loadingFile is not set, so this load neither blocks nor is blocked by
                // startLoader, and its reply goes to the merge branches of the loader receiver.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FILENAME", fileName);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
