/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so the static helpers can query it from any
 * ContextWrapper. A load reads a file through Playlist.PlaylistFileCache, checks its age and keeps
 * the result in the static lastLoadedPlaylist. An expand builds a new playlist from that one plus
 * string-array resources through Playlist.PlaylistExpander, and a save writes the held playlist to
 * a file, so both need an earlier successful load or setLastLoadedPlaylist. Cancel intents are
 * handled in onStartCommand, which flags the current cache or expander, and the worker checks
 * those flags after each step.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio610996_PlaylistManager extends IntentService {

    /**
     * Each action constant selects a branch in onHandleIntent, except ACTION_CANCEL, which takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.action.CANCEL";

    /**
     * These broadcast actions are sent through LocalBroadcastManager, so only receivers in this
     * app's process get them, and each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_SAVED = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_LOAD_FAILED = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The extra keys lack the "Audio610996." segment that the action and broadcast strings carry,
     * so getActionPrefix matches those strings but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the value last written by setStatus. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives a service instance that stops once its queue drains; load and expand
     * write it, while save and getLastLoadedPlaylist read it.
     */
    private static Playlist lastLoadedPlaylist;
    /**
     * Replaced on each load, save or expand; volatile so a cancel arriving from onStartCommand
     * reaches the object currently in use.
     */
    private volatile Playlist.PlaylistFileCache fileCache;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audio610996_PlaylistManager() {
        super("Audio610996_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns the staleness check off; a load intent without this extra
     * gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610996_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist from file; a positive maxAgeInMillisecs rejects files older than that.
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null; 

                // Stored in the field before load() runs, so a cancel that arrives during the read
                // flags this same object.
                fileCache = new Playlist.PlaylistFileCache();

        if (fileCache != null) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before load(), so time spent reading the file does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                fileCache.load(this, filename);
                // A cancelled load returns without setting a status, so the caller's LOADING value
                // stays in place. A file that could not be parsed is a load error.
                if (fileCache.isCancelled() || fileCache.hasFailed()) {
                    if (!fileCache.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with a limit of 86,400,000 ms, a file saved 90,000,000 ms ago gives
                // STALE and null, while one saved 1,000 ms ago goes on to FRESH.
                long ageInMillisecs = now - fileCache.timestamp;
                // The check applies only for a positive limit. A negative age, meaning the file's
                // save time is later than now, also counts as stale.
                if (maxAgeInMillisecs > 0L && (ageInMillisecs < 0L || ageInMillisecs > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileCache.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the method returns; onHandleIntent then stores the
                // playlist in lastLoadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException exc) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException exc) {
                exc.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than an instance field, so it works when no service
     * instance exists, and returns UNKNOWN if nothing was ever stored. The stored string is a
     * constant name, as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the common start of the action and broadcast strings, so receivers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.";
    }

    /**
     * Supplies the playlist that later expand and save requests act on, in place of one produced
     * by a load.
     */
    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    /**
     * Sets SAVING, writes through a new PlaylistFileCache that wraps the playlist, then sets SAVED
     * and sends BROADCAST_SAVED with the filename. A null playlist, a null or empty filename, or
     * an IOException each end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (
            playlist == null || 
            filename == null || 
            "".equals(filename)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the cache alone, so the write is not
        // flagged cancelled.
        setStatus(PlaylistStatus.SAVING);

        fileCache = new Playlist.PlaylistFileCache(playlist);

        if (fileCache == null) {
            return;
        }

        try {
            fileCache.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, so a following broadcastError reports this value. commit() writes
     * synchronously, so a readStatus call made afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }

    /**
     * Like the two predicates below, this reads the persisted status, so it reflects the last
     * setStatus call even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is handled, and every branch of
        // onHandleIntent may broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending cache is flagged cancelled unless a save is under way, so a write
        // is left to finish; a running or pending expander is cancelled.
        if (
            this.status != PlaylistStatus.SAVING && 
            this.fileCache != null && 
            (this.fileCache.isRunning() || this.fileCache.isPending())
        ) {
            this.fileCache.state = Playlist.PlaylistFileCache.CancelState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so readers see LOADING for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

            // Checked after loadPlaylist, so a cancel that interrupted load(), which leaves the
            // status at LOADING, ends as CANCELLED_LOADING. The expander test also catches a
            // cancel left over from an earlier expand on this instance.
            if (
                cancelRequested || 
                (fileCache != null && fileCache.isCancelled()) || 
                (expander != null && expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status in the broadcast
            // tells receivers which one.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_LOAD_FAILED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver that calls getLastLoadedPlaylist gets
                // this playlist.
                lastLoadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding builds on the playlist from an earlier load, expand or
            // setLastLoadedPlaylist; without one it ends as ERROR_EXPANDING.
            Playlist oldPlaylist = lastLoadedPlaylist;
            Playlist newPlaylist = null;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = oldPlaylist.id;
            boolean saveAfter = false;
            // All four resource ids come from the intent and fall back to 0 when absent; each is
            // passed to getStringArray below.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after the expand needs the flag and a filename other than the empty string. A
            // null filename passes this test, and savePlaylist then ends it as ERROR_SAVING.
            if (
                ! "".equals(filename) && 
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
            ) {
                saveAfter = true;
            }
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the old playlist's id and name, then its tracks, source,
                    // size and extras, before the four resource arrays go to addTracks.
                    this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expander.tracks = oldPlaylist.tracks;
                        this.expander.source = oldPlaylist.source;
                        this.expander.size = oldPlaylist.size;
                        this.expander.extras = oldPlaylist.extras;
                        newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build(), so a cancel from onStartCommand during addTracks discards the
            // new playlist and ends as CANCELLED_EXPANDING.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The order is: status EXPANDED, AudioService notified, lastLoadedPlaylist replaced
            // and broadcast, then the optional save, which moves the status through SAVING to
            // SAVED or ERROR_SAVING.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastLoadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfter) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastLoadedPlaylist holds at this moment, which may be an expanded
            // playlist; savePlaylist rejects a null one.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = lastLoadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as soon as an intent arrives, before it is queued, so a cancel can reach work
        // already running on the worker. The flag and the cancel calls are seen by the worker's
        // checks, and stopSelf ends the service once its work is done. The cancel intent still
        // goes to super, so it is queued and reaches the empty branch in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.fileCache != null) {
                    this.fileCache.state = Playlist.PlaylistFileCache.CancelState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
