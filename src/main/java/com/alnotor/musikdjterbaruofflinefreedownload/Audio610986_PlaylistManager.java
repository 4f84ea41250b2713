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

/** Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts and a status kept in SharedPreferences.
 */
public class Audio610986_PlaylistManager extends IntentService {
	/**
	 * The SharedPreferences file name is this prefix without its trailing dot. readStatus and
	 * setStatus must build it the same way.
	 */
	private static final String ACTION_PREFIX = "com.alnotor.musikdjterbaruofflinefreedownload.Audio610986.PlaylistManager.";
	/**
	 * Extra keys use a different prefix than actions. Senders must build keys from EXTRA_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.";

	// Static so that activities can reach the playlist that was loaded or expanded last
	private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistFileCache loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;
	
	/** Status of the last operation; it is also stored in SharedPreferences
	 * so that activities can check whether files are still being loaded or saved
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Creates an intent that asks this service to load a playlist without an age limit
	 * 
	 * @param sourceContext
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context sourceContext, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				sourceContext, Audio610986_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Intents without this extra
		// default to one day.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Loads a playlist file; returns null if it is missing, stale, cancelled or could not be read
	 * 
	 * @param filename
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFileCache();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// playlist's age.
				long currentTimeMillis = System.currentTimeMillis();			
                loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Discard playlists that are too old, else proceed with loading the file by creating a Playlist
					long playlistAge = currentTimeMillis - loader.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: with a one-day limit of 86,400,000 ms, a file saved 25 hours ago is
					// STALE and null is returned.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					// A file that could not be parsed is a load error, so the status does not stay LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// There was some problem when loading
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Saves the playlist and broadcasts the result
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename fails before any file work starts.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFileCache(playlist);
        
		if (loader == null) {
			return;
		}
		
		try {			
	        loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);

			Intent response = new Intent();
			response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			response.addCategory(Intent.CATEGORY_DEFAULT);
			response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			broadcaster.sendBroadcast(response);
			return;
		} catch (IOException e) {
			// Could not save playlist
			e.printStackTrace();
		}

		// This point is reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	/** Stores the status of the current operation in SharedPreferences
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error 
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Callers must set the status before calling, because the broadcast carries it.
		errorBroadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
		
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(errorBroadcast);
	}

	@Override
    public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	public Audio610986_PlaylistManager() {
		super("Audio610986_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// The default of 1000*60*60*24 is 86,400,000 ms, which is one day.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			Playlist playlist = null;

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// The cancel flags are set from onStartCommand on another thread, so they are
				// checked only after loading returns.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			
			// Broadcast after loading and set playlist as current
			if (playlist != null) {
				if (playlist != null) {
					Intent response = new Intent();
					response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					
					response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename); 
					response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(response);
				}
			} else {
				Intent response = new Intent();
				response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
				response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcaster.sendBroadcast(response);
			}
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist currentPlaylist = Audio610986_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist == null) {
				// A playlist must be loaded before it can be expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currentPlaylistId = currentPlaylist.id;

			// Get Intent extras
			int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			
			String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				// The track lists come from string array resources named by the Intent extras
				Resources res = this.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						// All four resource ids must be supplied. The default of 0 is not a valid
						// resource id, and getStringArray throws for it.
						String[] files = res.getStringArray(filesResId);    
						String[] titles = res.getStringArray(titlesResId);    
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						// The expander starts from the current playlist's tracks, source, size and
						// extras.
						expander.tracks = currentPlaylist.tracks;
						expander.source = currentPlaylist.source;
						expander.size = currentPlaylist.size;
						expander.extras = currentPlaylist.extras;

						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Canceled or not
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, currentPlaylistId);
			} else if (playlist != null) {	
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				
				// Set new expanded playlist as current
				if (playlist != null) {
					Intent response = new Intent();
					response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					
					setCurrentPlaylist(playlist);
					response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					
					broadcaster.sendBroadcast(response);
				}

				// Saving runs after the EXPANDED broadcast, so receivers see that broadcast before
				// the save result.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			Playlist currentPlaylist = Audio610986_PlaylistManager.getCurrentPlaylist();

			String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}
	
	/* Cancel loading or expanding right away, before the request reaches the worker queue
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a CANCEL can reach work that is
		// already running on the worker thread.
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				// The flags are set before stopSelf, so a running load or expansion sees them on
				// its next check.
				loader.state = Playlist.PlaylistFileCache.CancelState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
		// Stop unfinished work, except for saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFileCache.CancelState.CANCELLED;
			}
		}
		
		// An expansion is cancelled on destroy even while saving.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
