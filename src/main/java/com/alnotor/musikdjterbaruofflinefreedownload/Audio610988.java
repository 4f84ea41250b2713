/*
 * Shows one fixed audio playlist and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks the download and cache state of each track. The playlist is either
 * built straight from resource arrays or, when expandable, obtained from
 * Audio610988_PlaylistManager. The manager answers with local broadcasts, and a NOT_LOADED answer
 * starts an expand whose EXPANDED answer swaps the new list in. Playback state reaches the screen
 * through AudioServiceReceiver broadcasts plus a one-second progress poll while playing. onStart
 * binds both services and registers the receivers, and onStop undoes all of it, so service fields
 * are only usable between those calls and null checks guard nearly every use. Shuffle and repeat
 * modes persist in a named preferences file, and setting a ringtone first passes a write-settings
 * step, then a storage-permission step, before SetRingtoneService is started.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Player for audio items
public class Audio610988 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Static variables
    private static boolean sessionStarted = true;
    /**
     * Shared by every instance of this screen; the shown code reads it only in isParentReachable,
     * which asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it receives a real color (not -1); that color also
     * paints the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the displayed title may be
     * overwritten, and it survives recreation through the saved state.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. Until the first bind
     * completes it is null, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and set true again when the cache service
     * connects; onStop unbinds only while it is true, so a failed bind is never unbound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept: a new cache connection cancels the old task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position, so both need it non-null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, restored after the description is laid out and
     * saved with the other track info fields.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed dialog 2. showTrackInfo fills them, the saved state restores them
     * after recreation, and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value in the
     * saved state makes onCreate treat the start as a track info restore, which lowers the
     * playlist max age to 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels it
     * so its result cannot reach a dead screen.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a value written on another thread is seen by the UI thread.
     * hasChangedFrom compares a live item's uri against it to choose between starting a new
     * resolve task and showing empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager. It decides whether onCreate loads
     * through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from a notification. It is cleared after the
     * first chance to autoplay, whether or not playback began.
     */
    private boolean autoPlayOnStart;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spin request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; it follows
     * playlistExpandable and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; both the OK button and cancelling the dialog
     * reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the label resource id.
     */
    int labelResId = -1;
    /**
     * -1 means no permission flow is pending. While one is, pendingTrackIndex holds the playlist
     * item index passed with the request.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One reused Toast, so quick taps replace the text of the visible toast instead of queuing
     * several.
     */
    private Toast toast = null;
    /**
     * Both colors are set by applyThemeColors: the active one tints controls and shows indicators
     * that are on, the inactive one shows shuffle or repeat that is off.
     */
    private int activeIconColor;
    private int inactiveIconColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested
     * marks a bind in flight, so onStart and playTrackAt do not bind twice and onStop still
     * unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the handling of those entries; every one
     * starts true and the shown code never changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; showTrackInfo
     * and the info fallbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. It is consumed once by whichever of onServiceConnected or refreshPlaylistView runs
     * with a playlist present.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each bind. A playlist handed over or adopted here always gets startIndex 0 and
        // start-over off.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this cast, so each later step that uses it
            // checks for null first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so the seek bar and
            // title already reflect the service.
            refreshPlayerControls();

            // Restart blinking the time display if needed
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused service for this list means the time display should blink again after a
                // reconnect, since the earlier blinking was tied to the old binding.
                if (null != blinkTimer) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of our playlist so the current track is kept
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so the
                        // service's current index and playback state show directly in the list
                        // rows.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartOver(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, so a later play
                    // action has items to work with.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOver(false);
                }
                // A track index from the launching intent wins over autoPlayOnStart. Both are
                // cleared after one use so a later reconnect does not restart playback. This only
                // runs once a playlist exists; if it is still loading, refreshPlaylistView does
                // the autoplay instead. Either plays only if the service is stopped, or paused on
                // another playlist.
                boolean mayPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // Example: with autoPlayTrack 3 and the service stopped, track 3 starts; if
                    // the service is paused on this same playlist, nothing starts and the index is
                    // still cleared.
                    if (mayPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // Refresh the shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            // The indicators are set from stored preferences, which take priority over the
            // playlist's own modes.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's service reference is kept so the sync task and the context menu can
            // call the cache service directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the merge call, and the sync task starts
            // only after both, so it reads state from the selected file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio610988_cache.dat");
            // A new sync task replaces any old one; it reads everything through its activity field.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio610988.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheMonitor is nulled together with the flag, so nothing keeps using a monitor from
            // a lost connection.
            cacheMonitor = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the layout from shifting while
        // the text is hidden, and stopBlinking leaves it visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Example: blinkVisible false hides the text and flips to true, so the next tick
                // shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's "no position" value; the seek bar clamps it to its
                    // minimum and the time text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio610988.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Both colors start equal and are replaced by applyThemeColors during onCreate.
     */
    public Audio610988() {
        activeIconColor = 0xdfffffff;
        inactiveIconColor = activeIconColor;
    }

    /**
     * Registered in onStart and unregistered in onStop. It applies service broadcasts to the
     * controls, the list and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts while this playlist is playing
            if (!isPlayingThisPlaylist())
                return;

            if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;
                AudioService.PlaybackState state;

                stateString = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.STATE");
                intent.getIntExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing extra or a name that is not a PlaybackState,
                // so the service must always send the STATE extra with a valid name.
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button early and resets progress and time, so the
                    // previous track's numbers do not linger while loading.
                    case Preparing:
                        // Get the current track title
                        if (null != audioService) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // Set the play/pause button
                        updatePlayPauseButtons(true);
                        // Make sure the "current time" is not blinking
                        stopBlinking();
                        // Clear the progress bar
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        // Clear the current time
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Clear the current time
                        if (null == seekBar) {
                            // onStop nulls seekBar, so a Stopped broadcast after a restart looks
                            // the view up again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Set the play/pause button
                        updatePlayPauseButtons(false);

                        // Make sure the "current time" is not blinking
                        stopBlinking();
                        // Clear the display text unless it already shows no track
                        if ((null != statusText) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            // The title becomes empty rather than no_track, so a later
                            // NOW_PLAYING_TEXT broadcast can still fill it.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Refresh the UI
                        refreshPlayerControls();

                        // Make sure the play/pause buttons reflect the current state
                        updatePlayPauseButtons(true);

                        // Make sure the "current time" is not blinking
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track blinks its time display until playback resumes or stops.
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the current list item to reflect the new playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    // Every row is redrawn so the row of the current track shows its new playing
                    // or paused state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.POSITION_CHANGED".equals(action)) {
                // Update time and progress
                int position;

                if (null != seekBar) {
                    // The position extra defaults to 0, so a broadcast without it resets the bar
                    // and time to the start.
                    position = intent.getIntExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update status: artist, album, title, bitrate
                String status = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.NOW_PLAYING_TEXT");

                // An empty or missing status shows no_track. Example: with the service stopped,
                // status "Song" and statusText "Other", the title is cleared to "" so a stopped
                // player does not show stale text.
                if ((null == status) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else {
                    // If the service is stopped and we have a track name, clear it
                    if ((null != audioService) &&
                            (AudioService.PlaybackState.Stopped == audioService.getPlaybackState()) &&
                            (null != statusText) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        status = "";
                    }
                }

                setTrackTitle(status);
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.ERROR_MESSAGE");

                if (null != errorMessage) {
                    // A service error replaces the track title; a null message leaves the title as
                    // it was.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * loaded playlist, while NOT_LOADED starts an expand that later answers with EXPANDED or
     * ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                boolean isPlayingThisList;

                // Determine if we're already playing this playlist
                isPlayingThisList = !((null == audioService)
                        || ((null != audioService.getPlaylist())
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.PlaylistOrder order;
                Playlist.RepeatMode repeatMode;

                // The modes are read before the swap, so the loaded list takes the user's current
                // shuffle and repeat settings rather than the ones stored with it.
                repeatMode = getRepeatMode();
                order = getShuffleMode();

                // Load the saved playlist
                newPlaylist = Audio610988_PlaylistManager.getLoadedPlaylist();

                // If we were able to load the playlist, set up to use it
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // Keep the service's current track in the new playlist
                    syncServicePlaylist(playlist);

                    // Tell the recycler to use the new list
                    refreshPlaylistView();

                    // Refresh the shuffle and repeat indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Hand the playlist to the service if it was already playing it
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // Restart blinking the time display if needed
                    if (null != audioService) {
                        if (isPlayingThisPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlaybackState())) {
                            if (null != blinkTimer) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was stored, so the list is built from resources through an expand, whose
                // answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                boolean isPlayingThisList;

                // Determine if we're already playing this playlist
                isPlayingThisList = !((null == audioService)
                        || ((null != audioService.getPlaylist())
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.PlaylistOrder order;
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();
                order = getShuffleMode();

                // Load the saved playlist
                newPlaylist = Audio610988_PlaylistManager.getLoadedPlaylist();

                // If we were able to load the playlist, set up to use it
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // Keep the service's current track in the new playlist
                    syncServicePlaylist(playlist);

                    // Tell the recycler to use the new list
                    refreshPlaylistView();

                    // Refresh the shuffle and repeat indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hand the playlist to the service if it was already playing it
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spin stops whether or not the manager returned a playlist, so a failed
                // expand still ends the refresh animation.
                stopRefreshSpin();
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.STATUS");

                if (null != statusString) {
                    // PlaylistStatus.valueOf throws for a name outside the enum, so the manager
                    // must send a known status.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expand failure touches the screen, by stopping the refresh
                            // spin; save and load failures are ignored here.
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads every activity field through it, off the main
         * thread.
         */
        Audio610988 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both policy flags are read once, so a whole pass applies the same rules even if
                // the policy changes mid-loop.
                boolean isCacheAllowed = ConnectionPolicy.isCacheAllowed();
                boolean isDownloadAllowed = ConnectionPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist on the service, an empty placeholder item stands in
                    // for the current track, so matches() finds no current track in this list.
                    AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop checks cancellation on every item, so cancel(true) from onStop or a
                    // new connection ends a pass early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved item loses its saved mark when caching is off or its
                                // file is gone. A DOWNLOADED item that is not yet saved becomes
                                // saved when caching is on and its file exists, and otherwise
                                // falls back to NONE.
                                if (cacheItem.saved) {
                                    if (!(isCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again with the service when downloads
                                // are allowed, but only downloadable, non-live ones.
                                if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service skips
                            // the item and leaves its state as it is.
                            if (isSamePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved and downloaded marks are reconciled,
                    // using the same file and policy rules as above.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (isCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result tells onPostExecute whether any cache state changed and the list needs a
            // redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass with no changes skips the redraw, so the adapter is not
            // redrawn for nothing.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "A", album "B", year "1999" gives "A (B,
     * 1999)", and a shareable item appends its uri after a space. With no title the uri alone is
     * used, and a null item passes "" to the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithExtras = title + " (";
                    if (hasAlbum) {
                        titleWithExtras = titleWithExtras + album;
                        if (hasArtist) {
                            titleWithExtras = titleWithExtras + ", " + artist;
                        }
                        if (hasYear) {
                            titleWithExtras = titleWithExtras + ", " + year;
                        }
                    } else if (hasArtist) {
                        titleWithExtras = titleWithExtras + artist;
                        if (hasYear) {
                            titleWithExtras = titleWithExtras + ", " + year;
                        }
                    } else if (hasYear) {
                        titleWithExtras = titleWithExtras + year;
                    }
                    title = titleWithExtras + ")";
                }
                if (audioItem.isShareableLink()) {
                    description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    description = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void checkStoragePermissionThen(int requestCode, int itemIndex) {
        // requestCode is 1, 2 or 3 and itemIndex the playlist item index. Both stay in fields until
        // the flow ends, and every end path resets them to -1 so a later result cannot act on an
        // old request.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // Already granted: the matching sound type is set at once and the pending fields are reset
        // right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own dialog runs first and the
            // system request waits for its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system request, which keeps
                        // the pending fields for onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio610988.this.permissionRequestCode = -1;
                                Audio610988.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio610988.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio610988.this.permissionRequestCode);
                                return;
                            default:
                                Audio610988.this.permissionRequestCode = -1;
                                Audio610988.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio610988.this.permissionRequestCode = -1;
                        Audio610988.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Without a rationale the system request starts directly;
                // onRequestPermissionsResult finishes the flow.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        } else {
            // Request codes map to ringtone types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
            // to TYPE_ALARM. These are the only types getRingtoneTypeName accepts.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // maxAgeMillis is the maximum age in milliseconds passed to the manager; the callers use
        // DateUtils.DAY_IN_MILLIS (24 hours) or 0.
        Intent intent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.LOAD", null, this, Audio610988_PlaylistManager.class);
        // Every playlist manager request in this screen names the same file, so load, expand and
        // save all work on one stored playlist.
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", "Audio610988_playlist.json");
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called once an info fetch has finished. It clears the pending fetch, then on the handler
     * removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose
     * onPrepareDialog renders them.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String title;
                    String shoutcastText;
                    Audio610988.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity; only a real result adds the
                    // song title and listener lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getTitle().length() > 0) {
                            title = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle();
                        } else {
                            title = audioItem.title;
                        }
                        // A nonzero status counts as online. The text is built line by line:
                        // status, current and unique listeners, peak, max, then bitrate, each
                        // joined by the platform line separator.
                        String statusLine = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String withListeners = statusLine + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String withPeak = withListeners + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String withMax = withPeak + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcastText = withMax + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        title = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio610988.this.trackInfoTitle = title;
                    Audio610988.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blank for this path, so onPrepareDialog hides
                    // those three sections.
                    Audio610988.this.trackInfoArtist = "";
                    Audio610988.this.trackInfoAlbum = "";
                    Audio610988.this.trackInfoYear = "";
                    Audio610988.this.trackInfoDescription = audioItem.description;
                    // Each new info dialog opens scrolled to the top.
                    Audio610988.this.trackInfoScrollY = 0;
                    Audio610988.this.showingTrackInfo = true;
                    Audio610988.this.showDialog(2);
                    Audio610988.this.hasChangedFrom(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the track info of the previous track before a callback fills it again.
     */
    void clearTrackInfo() {
        this.trackInfoTitle = null;
        this.trackInfoArtist = null;
        this.trackInfoAlbum = null;
        this.trackInfoYear = null;
        this.trackInfoShoutcast = null;
        this.trackInfoDescription = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * A new track info view starts scrolled to the top.
     */
    void onShowTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other order
     * reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder playlistOrder) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Example: SHUFFLE sets the order on our list and reshuffles it, does the same to a separate
     * service copy, updates the icon, stores "SHUFFLE" under PLAYLIST_MODE and shows the toast
     * text if any.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String toastText) {
        SharedPreferences.Editor edit;
        if (playlist != null) {
            playlist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = playlistOrder;
            // A service list that is not identical to ours is shuffled on its own; when both are
            // the same list, the shuffle above has already done it.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !servicePlaylist.isIdentical(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistOrder);
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the mode is stored before the next getShuffleMode reads
        // it back.
        if (!(prefs == null || (edit = prefs.edit()) == null)) {
            edit.putString("PLAYLIST_MODE", playlistOrder.name());
            edit.commit();
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Example: ONE_TRACK shows the repeat-one drawable tinted active, ALL_TRACKS shows the plain
     * repeat drawable tinted active, and OFF shows the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the service first, then our playlist, the icon and the REPEAT_MODE
     * preference, so later getRepeatMode calls read the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same listener serves both buttons, and the callers tell them apart through the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist. Exactly one of play
        // and pause is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        // The button views are looked up lazily and kept, since the controls come from a ViewStub
        // inflated in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // True if the cache service has a file for the given name on disk
    private boolean isCachedFilePresent(String fileName) {
        // An empty or null file name counts as absent; otherwise the service maps the name to a
        // path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri gives false. With lastBadHtml null, any non-null uri gives true; otherwise only a
     * uri that differs from it does.
     */
    private boolean hasChangedFrom(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsThen(int requestCode, int itemIndex) {
        // itemIndex is kept in pendingTrackIndex. On the positive button the system
        // write-settings screen opens with request code 50, and onActivityResult picks the flow up
        // from the stored fields.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio610988.this.permissionRequestCode = -1;
                        Audio610988.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.alnotor.musikdjterbaruofflinefreedownload"));
                        // Request code 50 is the one onActivityResult waits for to resume the
                        // flow.
                        Audio610988.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio610988.this.permissionRequestCode = -1;
                        Audio610988.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio610988.this.permissionRequestCode = -1;
                Audio610988.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service is on track 4 of its old list and the new list holds that track at
        // 6, so the new list's current index becomes 6 before the service receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist listToCheck = audioService.getPlaylist();

            if (listToCheck != null) {
                Playlist.prepareMerge();
                // When the service's list is the same as the activity's playlist, the index search
                // is skipped; the receivers set the field to the new list before calling here.
                if (!listToCheck.isSameAs(playlist)) {
                    // Only carry over the position when the service has the same playlist
                    if (!listToCheck.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = listToCheck.getCurrentIndex();

                    // Make sure it matches the item in our audio service
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(listToCheck.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the current item in the new playlist
                            currentIndex = newPlaylist.indexOf(currentItem);

                            // If we couldn't find it by item, try looking by URI
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // If we found the item, set the current index
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Get the current player state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Tell the service to use the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color of the toolbar theme; with no such theme the active color keeps
     * its previous value. Shuffle and repeat start inactive here until their update methods tint
     * them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
                this.activeIconColor = color;
            }
        } else {
            this.activeIconColor = color;
        }
        inactiveIconColor = this.activeIconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The inactive color is derived from the theme's secondary text color with the active
            // color passed in; without a toolbar theme it equals the active color.
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResId), this.activeIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeIconColor);
        }
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // Needs external storage in the "mounted" state. Live streams are refused, and
        // TYPE_RINGTONE is refused on devices without a phone radio.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist is treated like a missing item and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // The live-stream and no-phone checks come before the service start, so the
                    // user sees the reason instead of a failed request.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        // The view is looked up once and kept until onStop clears views.
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist index first, then plays only if the adapter has an item at that index and
     * the service is bound. The play intent carries the index, and when the service is not yet
     * bound the same intent also starts a bind whose callback refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartOver(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event": the type label lowercased with the suffix added.
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the ringtone, notification and alarm types are accepted; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the title can be restored later
        // from the saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager with an empty builder-made playlist carrying the current modes and this
     * class's name as id, then asks it to expand the resource arrays into the stored file and save
     * afterwards. The spin runs until EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610988_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio610988/playlist_1052506_715513_610988";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // setLoadedPlaylist is called before startService, so the manager finds the seeded
        // playlist when it handles the request.
        Audio610988_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610988_track_files);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610988_track_titles);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610988_track_descriptions);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610988_track_types);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", "Audio610988_playlist.json");
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The adapter is created on the first call and only swapped onto the new list afterwards, so
     * existing row views are reused.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610988));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the first fully visible row saved by savePlaylistState, or to the top
            // when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Same rules as onServiceConnected: a pending track index wins over autoPlayOnStart,
            // and playback begins only if the service is stopped or paused on another list. The
            // flags are cleared after this chance even if nothing played.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this named file. The list position and playback
        // state go to getPreferences(MODE_PRIVATE) instead.
        return getSharedPreferences("com.alnotor.musikdjterbaruofflinefreedownload.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. An unknown stored name makes valueOf throw. Only without a
     * preferences object does it fall back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same fallback chain as getRepeatMode, with SEQUENTIAL as both the stored default and the
     * last fallback.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.PlaylistOrder order;
        if (preferences != null) {
            order = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Nothing is saved until the layout manager exists. The playback state and current index are
     * stored only when a playlist is present.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. 0 is stored instead so refreshPlaylistView
            // scrolls to the top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The state name goes to "playerState" and the index to "currentTrack",
                        // beside the list position used by refreshPlaylistView.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the service's list is the same playlist as ours;
        // most UI updates and broadcasts depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the app must be granted the right to change system settings; earlier
            // versions need no grant.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request waits in
     * startProgressWhenReady until onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpin() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start once the refresh action exists
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshSpin() {
        // The pending flag is cleared even without a menu item, so a late menu creation does not
        // start a finished spin.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call. When the service plays this list the controls are
     * filled from it and the seek listener is set; otherwise the seek bar is disabled, the times
     * reset to "0:00", the title set to no_track, blinking stopped and the list redrawn.
     */
    private void refreshPlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, and progress and position
                    // share the service's units, so the bar maps directly onto seekTo.
                    this.seekBar.setMax(audioService.getDuration());
                    // An existing title is kept unless none was set or it reads no_track, so an
                    // error message from the service stays on screen.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // -1 from the service means the duration is not known yet, shown as "0:00".
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text still follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // recyclerView must already be set, so this path relies on onCreate having found the
            // list view.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager through setLoadedPlaylist before the save request is
     * started, so the manager saves this exact list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.SAVE", null, this, Audio610988_PlaylistManager.class);
        intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", "Audio610988_playlist.json");
        Audio610988_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Without a time view nothing is stopped, because the blink could not have shown anything
        // yet.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index does nothing.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, matching the refusal in startSetRingtone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610988_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 comes back from the write-settings screen. If the grant is now in place, the stored
        // code and index go on to the storage step; otherwise the pending flow is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    checkStoragePermissionThen(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        if (id == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                            } else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (null != adapter) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if (id == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                            } else if (playlist != null) {
                                playlist.advance(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (null != adapter) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if (id == R.id.indicator_shuffle) {
                            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and
                            // toasts the new state.
                            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            } else {
                                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                        } else if (id == R.id.indicator_repeat) {
                            Playlist.RepeatMode repeatMode = getRepeatMode();
                            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back
                            // to OFF, toasting each new mode.
                            switch (repeatMode) {
                                case OFF:
                                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                    break;
                                case ONE_TRACK:
                                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                    break;
                                case ALL_TRACKS:
                                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } else if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (audioService != null) {
                // Play always hands our list to the service first, so pressing play switches the
                // service to this list. It starts at the list's current index, or 0 without a
                // list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Item ids carry the playlist index set in onCreateContextMenu, and group ids choose the
     * action: 1 to 3 set a sound, 4 shares, 6 shows track info, 11 to 19 drive downloads and
     * playback. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // Each sound entry first needs the write-settings grant; with it the
                            // flow goes on to the storage check, and without it the user is asked
                            // first, with the row index kept for later.
                            if (canWriteSettings()) {
                                checkStoragePermissionThen(1, itemId);
                                return true;
                            }
                            requestWriteSettingsThen(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionThen(2, itemId);
                                return true;
                            }
                            requestWriteSettingsThen(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionThen(3, itemId);
                                return true;
                            }
                            requestWriteSettingsThen(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String description = describeTrack(item);
                                    // An empty description falls back to a generic text built from
                                    // labelResId.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, MediaNames.getDisplayName(this, this.labelResId))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    // Case 11 downloads and then autoplays: it builds a play
                                    // intent for this row with this list's id and manager prefix,
                                    // and wraps it and a playlist load intent in PendingIntents
                                    // that travel with the download.
                                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                                        // Fresh request codes from IdGenerator keep each
                                        // PendingIntent apart from earlier ones.
                                        int playRequestCode = IdGenerator.next();
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE", 0);
                                        if (this.playlist != null) {
                                            playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYLIST_ID", this.playlist.id);
                                        }
                                        playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYLIST_MANAGER_PREFIX", Audio610988_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio610988_PlaylistManager.buildLoadIntent(this, "Audio610988_playlist.json");
                                        playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (this.audioCacheService != null) {
                                                // With the cache service bound the download starts
                                                // directly; otherwise an explicit download intent
                                                // starts the service. Either way the break leads on
                                                // to the analytics lines below.
                                                this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                                        // Case 12 only queues the download, again calling the
                                        // bound service directly or falling back to an intent.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(item.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Cases 14 and 15 both play the row, then reach the analytics
                                // lines below.
                                playTrackAt(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only when the service holds this playlist
                                // and the row is the current one.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setStartOver(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setStartOver(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    // Restart rewinds the service when this row is playing and
                                    // clears the row's saved progress in the cache; for any other
                                    // row only the saved progress is cleared. The list redraws
                                    // when something changed.
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setStartOver(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (null != adapter) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            // Case 19 deletes the row's cached file, through the
                                            // bound service or, when it is not bound, through a
                                            // delete intent.
                                            this.audioCacheService.deleteCache(item.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI", item.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Any other group id goes to the base class.
                                return super.onContextItemSelected(menuItem);
                        }
                        // Only case 11 after starting a download and cases 14 and 15 reach here;
                        // every other case returns earlier or leaves the outer switch.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLive();
                    this.pendingTrackItem = item;
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                    // pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        // The local broadcast manager is kept for the receiver registration and removal in onStart
        // and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610988_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden, and the lookups below find no
            // controls and skip them.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Read once; the fallback share text uses it.
        if (this.labelResId == -1) {
            this.labelResId = MediaNames.getLabelResId(this);
        }
        if (bundle != null) {
            // Restores the track info state, the title text and the refresh flags saved by
            // onSaveInstanceState.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The autoplay index is read only on a fresh start, so a recreated activity does not
            // play again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. Flags are computed only on a fresh start, because a recreated
        // activity restored them.
        if (Audio610988_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio610988_track_types, R.array.Audio610988_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio610988_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            // Otherwise an expandable playlist is loaded through the manager, while a plain one is
            // built straight from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio610988_track_types, R.array.Audio610988_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is one day. While track info is showing or being restored, 0 is
                // passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio610988/playlist_1052506_715513_610988";
                // fromResources reads the four parallel track arrays; the modes come from
                // preferences and the class name becomes the playlist id.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio610988_track_files,
                        R.array.Audio610988_track_titles, R.array.Audio610988_track_descriptions,
                        R.array.Audio610988_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display's rotation is recorded once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog; its view is kept in trackInfoView for
        // onPrepareDialog. Dialog 3 is an indeterminate progress dialog shown while the info is
        // fetched.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio610988.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio610988.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and clears its state, so a late
                        // result does not open dialog 2.
                        if (Audio610988.this.pendingTask != null) {
                            Audio610988.this.pendingTask.cancel(true);
                            Audio610988.this.pendingTask = null;
                            Audio610988.this.pendingTrackItem = null;
                            Audio610988.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is always on the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // The refresh item is kept only for expandable playlists, and a spin requested before
            // the menu existed starts now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps a late callback from opening a dialog on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        // The blinking would otherwise go on and hold the activity.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Goto current track always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first, so the rebuilt list scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu items work only with a playlist; without one they pass on to the
                // base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // With a track on the service, its title and, for shareable items, its URI are
                // shared. Otherwise the playlist's current item is described. With nothing at all,
                // a generic text built from labelResId is used.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = this.audioService.getTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, MediaNames.getDisplayName(this, this.labelResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but leave handled false, so the base class
                // also gets the selection.
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved whenever the screen leaves the
        // foreground.
        savePlaylistState();
        this.configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider and a text. Example: an empty artist hides
                // all three artist views, while "Band" shows them with that text.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio610988.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // A live item whose uri differs from lastBadHtml gets a resolve task, a live item
                // with an equal uri shows empty stream info at once, and anything else fetches
                // file metadata.
                if (audioItem.source.isLive() && hasChangedFrom(audioItem.uri)) {
                    this.pendingTrackItem = audioItem;
                    TrackResolveListenerAlt resolveListener = new TrackResolveListenerAlt(this, audioItem);
                    TrackResolveTask shoutcastTask = new TrackResolveTask(resolveListener);
                    this.pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{audioItem.uri});
                } else if (audioItem.source.isLive()) {
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                } else {
                    this.pendingTrackItem = audioItem;
                    TrackInfoHandlerAlt infoHandler = new TrackInfoHandlerAlt(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(infoHandler);
                        this.pendingTask = assetMetadataTask;
                        try {
                            String uri = audioItem.uri;
                            // The list may still be loading after a rotation; then there is no folder.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A failed asset open clears the pending fetch and posts the fallback,
                            // so the screen still gets an answer.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackAlt(this, audioItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(infoHandler);
                        this.pendingTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item the handler posts an error toast instead.
                this.handler.post(new TrackInfoErrorToastAlt(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked items follow the stored modes, so the menu matches the indicator
                // icons.
                MenuItem checkedShuffleItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this screen's storage requests; a grant sets the matching sound for the
        // stored row index, while a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every result clears the pending flow, granted or not.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning, an expandable playlist is refreshed: an EXPANDED status expands again, and
        // a SAVED status loads the stored list with a one-day max age.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus readStatus = Audio610988_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing, so the
        // stored offset matches what the user saw.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from preferences on each start.
        this.playbackType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while one is pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The flag takes bindService's return, so a failed bind leaves it false and onStop
            // does not unbind.
            this.cacheServiceBound = bindService(new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them, so a start registers each at most once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // The controls are refreshed at once, even before the service binds, so stale state from
        // before the stop is reset.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio610988_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // An established or a pending binding is released. Both flags reset so the next onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            // Unbinding clears both flags, so the next onStart binds again.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next lookups find the current ones.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar color. textColor goes to applyThemeColors, where -1 uses the theme.
        if (color != -1) {
            this.toolbarColor = color;
            // The controls inflated from the ViewStub keep their layout id, so they are found
            // under R.id.music_controls here.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the music_controls stub, the recycler list and
        // the ad container.
        setContentView(R.layout.audio_main);
    }
}
