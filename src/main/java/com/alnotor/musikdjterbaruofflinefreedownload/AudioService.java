/*
 * Foreground playback service, driven by start intents that onStartCommand dispatches. onPlay may
 * park a PLAY request in pendingPlay while the list is loaded again. playTrack builds a fresh
 * MediaPlayer for each track and prepares it asynchronously. onPrepared starts playback,
 * onCompletion moves through the Playlist, and onError fails. Every state change goes through
 * setState, which mirrors the state into the playlist, enters or leaves the foreground and
 * broadcasts STATE_CHANGED. Worker-thread callbacks reach the live instance through the static
 * runningService, always by posting to the main-thread handler.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist handed over with setPlaylist through MediaPlayer. The screens
 * bind to it and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. Every change is sent as
 * a local broadcast, and while a track is loaded the service stays in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go through valueOf, preferences and switch labels, so never rename them.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.alnotor.musikdjterbaruofflinefreedownload.";

    private static final String
            ACTION_PLAY = PREFIX + "audio.action.PLAY",
            ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP",
            ACTION_PREV = PREFIX + "audio.action.PREV",
            ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String
            EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT",
            EXTRA_TITLE = PREFIX + "extra.TITLE";

    /** Any constant other than R.id.audio_download_notification, which AudioCacheService uses. */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, to which onPlaylistLoaded hands a reloaded list. */
    private static volatile AudioService runningService;

    /** A start offset in ms. Callers only write 0. */
    public int startIndex;

    /** Stored only; callers only write false. */
    private boolean startOver;

    /**
     * Bound to the main looper, so work posted from the playlist worker touches the service's
     * fields on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager broadcaster;

    private MediaPlayer player;

    private Playlist playlist;

    private PlaybackState state = PlaybackState.Stopped;

    /**
     * True only while the current track's data source is its network uri.
     */
    private boolean streaming;

    /**
     * Copied from the last PLAY request and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /** A PLAY request that waits until its playlist has been loaded again. */
    private Intent pendingPlay;

    /**
     * Called on the playlist manager's worker with each freshly loaded list. It completes a PLAY
     * request that waits for a list with that id, on the main thread.
     */
    static void onPlaylistLoaded(final Playlist list) {
        // The volatile field is read once, so an onDestroy that clears it does not matter between
        // the check and the post.
        final AudioService service = runningService;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(list);
                }
            });
        }
    }

    /**
     * Called with the expanded list. A service that holds the same list takes it, even when no
     * screen is there to hand it over.
     */
    static void onPlaylistExpanded(final Playlist list) {
        final AudioService service = runningService;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (list.isSamePlaylist(service.playlist)) {
                        // The expanded list keeps the current track and the modes: the service's own
                        // position when that row holds its track, else the track's first row.
                        int index = service.playlist.getCurrentIndex();
                        // Example: the service is at row 3 playing X. If row 3 of the expanded
                        // list is X, it stays at 3; otherwise the position moves to the first row
                        // holding X.
                        list.setCurrentIndex(AudioItem.isSameTrack(list.getItem(index), service.getCurrentItem())
                                ? index : list.indexOf(service.getCurrentItem()));
                        list.order = service.playlist.order;
                        list.repeatMode = service.playlist.repeatMode;
                        service.setPlaylist(list);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The newest instance registers itself; onDestroy clears the field only if it still points
        // here.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // PREV plays whatever row previous() lands on.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT plays only when advance returns true; otherwise the current track is left as it
            // is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // After being killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setStartOver(boolean startOver) {
        this.startOver = startOver;
    }

    /**
     * May return null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the list without stopping playback; null is accepted.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the service's current state, so it reports the same thing as the
            // service.
            playlist.playbackState = state;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * The service is idle, so the screens may auto-play.
     */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track is played from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The current title, or the "no track" text.
     */
    public String getTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null && item.title.length() > 0 ?
                item.title : getString(R.string.no_track);
    }

    /**
     * In ms, or -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        // Preparing has a player but does not count as loaded, so this returns -1 then.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms, or -1 when unknown; a live stream has none.
     */
    public int getDuration() {
        AudioItem item = getCurrentItem();
        return isLoaded() && item != null && !item.source.isLive() ? player.getDuration() : -1;
    }

    /**
     * Seeks the loaded track and broadcasts the new position.
     */
    public void seekTo(int ms) {
        if (isLoaded()) {
            // The broadcast carries the requested ms, not a position read back from the player.
            player.seekTo(ms);

            Intent intent = newBroadcast("broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Events from any player other than the current one are ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * A finished track advances; the end of the list stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // When advance returns false, stop releases the player and leaves the foreground.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.audio_error_cannot_play, getTitle()));
        }
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        return true;
    }

    /**
     * A request from the play-after-download PendingIntent carries PLAYLIST_LOAD_INTENT. Unless
     * the service already holds the list with that id, the request waits while the screen's
     * manager loads the list again.
     */
    private void onPlay(Intent intent) {
        // Stored even when the request ends up parked.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds list "A" and a request for "B" with a load intent is parked,
        // while a request for "A" plays now. TextUtils.equals treats two null ids as equal.
        if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
            // Only one request waits; a newer one replaces the older.
            pendingPlay = intent;

            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A canceled load intent drops the request, so nothing plays.
                pendingPlay = null;
            }
            return;
        }
        play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
    }

    private void playLoadedPlaylist(Playlist list) {
        Intent request = pendingPlay;
        // Lists with any other id are ignored and the request keeps waiting.
        if (request != null && list.id != null && list.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID))) {
            pendingPlay = null;
            setPlaylist(list);
            play(request.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
    }

    /**
     * -1 resumes a paused track or else plays the first track in play order; the current index
     * resumes a paused track; any other index plays that track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: paused at row 2, play(-1) or play(2) resumes, while play(4) starts row 4 from
        // the beginning.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index == -1 ? playlist.getFirstIndex() : index);
        }
    }

    /**
     * Plays the asset, else the cached file, else the uri from the network.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // A null item leaves the current player and index untouched.
            return;
        }
        // The index is set first, so the broadcasts and getTitle below report the new track.
        playlist.setCurrentIndex(index);

        // The old player is released before the new one exists, so there is at most one
        // MediaPlayer at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;

        // These go out before the data source is set, so listeners hear about the change even when
        // loading then fails.
        broadcaster.sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
        Intent text = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle());
        broadcaster.sendBroadcast(text);

        try {
            if (item.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty
                // folder gives "a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ?
                        playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // setDataSource has taken what it needs from the descriptor, so it is closed
                    // right away.
                    afd.close();
                }
            } else {
                // Only the map registered under "audio_cache.dat" is consulted; a null map or an
                // uncached uri is streamed.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
                File file = cacheMap != null && cacheMap.isCached(item.uri) ?
                        new File(cacheMap.getFilePath(item.uri)) : null;
                // An entry marked cached whose file is gone from disk falls back to the network.
                if (file != null && file.exists()) {
                    player.setDataSource(file.getPath());
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            // Preparing is set before prepareAsync, so onPrepared's switch to Playing always
            // follows it; it also enters the foreground.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any failure to open or set the source broadcasts ERROR, and stop then ends the
            // service.
            fail(getString(R.string.audio_error_cannot_play, getTitle()));
        }
    }

    private void pause() {
        // Only a playing track pauses; Preparing and Stopped ignore the request.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Releases the player and leaves the foreground.
     */
    private void stop() {
        releasePlayer();
        streaming = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the service once no client is bound.
        stopSelf();
    }

    /**
     * Broadcasts ERROR, and the state then becomes Stopped.
     */
    private void fail(String message) {
        Intent intent = newBroadcast("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);

        stop();
    }

    private boolean isLoaded() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the list in step, broadcasts the state, and holds the foreground while a track is
     * loaded.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        if (newState == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        } else {
            // Called on every non-stopped state, which refreshes the notification with the current
            // title.
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        Intent intent = newBroadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The notification opens the screen that owns the list, marked fromNotification so that the
     * screen does not auto-play.
     */
    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only on Android O and later, and only once; AudioCacheSaver's
        // notification uses the same channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("audio_cache") == null) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE | Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null) {
            Intent intent = new Intent();
            // playlist.id is used as the activity class name. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(PREFIX + action);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, since a filter matches only when it
        // holds every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
