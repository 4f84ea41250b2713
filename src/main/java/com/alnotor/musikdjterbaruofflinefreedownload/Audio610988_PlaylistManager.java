/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService, keeping the
 * last playlist in a static field and the current status both in a field and in a private shared
 * preferences file. Intents reach onHandleIntent on one worker thread, one at a time, which calls
 * loadPlaylist or savePlaylist, records each step with setStatus and reports results through local
 * broadcasts. CANCEL is also handled in onStartCommand on the main thread, which flags the loader
 * and expander so the running job can notice it. Static helpers let other components read the
 * stored status and the loaded playlist without binding to the service.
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

public class Audio610988_PlaylistManager extends IntentService {
	/**
	 * Replaced on each load or save, so a cancel only reaches the most recent cache; volatile
	 * because the main thread marks it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFileCache playlistLoader;
	
	// Static so it stays around for the life of the process
	private static Playlist loadedPlaylist;

	/**
	 * Set in onStartCommand and never cleared in this class, so every later LOAD or EXPAND handled
	 * by the same service instance sees it as true.
	 */
	private volatile boolean  cancelRequested;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send this value,
	 * so setStatus must run before them, and onDestroy reads it to leave a running save unmarked.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/*
	 * Builds an intent that asks the service to load an existing playlist
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// The action is getActionPrefix() plus "action.LOAD", but the extra keys use a prefix
		// without the Audio610988 part, so both must be copied exactly for onHandleIntent to match
		// them.
		Intent intent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.LOAD", null, context, Audio610988_PlaylistManager.class);
		intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", filename);

		// A max age of 0 turns off the staleness check
		intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed.
	 * A file that could not be parsed sets ERROR_LOADING. A cancelled load leaves the status as it
	 * was, which is LOADING when called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
		// Stored in the field rather than a local so onStartCommand and onDestroy can mark this
		// load cancelled.
		playlistLoader = new Playlist.PlaylistFileCache();

		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from the start of this call and
				// the load time itself is not counted.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);

				// A load that is cancelled but not failed takes neither branch, leaves the status
				// unchanged and returns null.
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {

					
					long ageInMilliseconds = now - playlistLoader.timestamp;

					// With the one-day default, a file saved 25 hours ago gives 90000000 >
					// 86400000 and is STALE; a timestamp in the future gives a negative age and is
					// also STALE, while a max age of 0 skips both tests.
					if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = playlistLoader.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService hears about the playlist before onHandleIntent stores it in
					// loadedPlaylist and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	} 

	/*
	 * Returns the last playlist status stored in the shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// The contains check means the default name is never used here; a stored name that
			// matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.";
	}  

	static void setLoadedPlaylist(Playlist playlist) {
		// Whatever is set here is the playlist that the next EXPAND or SAVE works on.
		Audio610988_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// an error broadcast carrying that filename.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistFileCache(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);

				// The return below keeps a successful save from reaching the ERROR_SAVING lines at
				// the end.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException e) {
				// An IOException falls through to ERROR_SAVING and the error broadcast.
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);  
		broadcastError(filename, null);
	}   

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the error status first.
		intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);    	
	}

	/*
	 * Returns an reference to the most recently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}  

	/*
	 * Returns TRUE if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Returns TRUE if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Returns TRUE if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	} 

	public Audio610988_PlaylistManager() {
		super("Audio610988_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);    	
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of saving is not marked cancelled, while a pending or running
		// load is.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFileCache.CancelState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		} 

		// Must always call superclass
		super.onDestroy();
	}

	@Override  
	protected void onHandleIntent(Intent intent) {
		// IntentService may deliver a null intent, which is ignored.
		if (intent != null) {   
			final String action = intent.getAction();

			/*
			 * Load arguments:
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.MAX_AGE_MILLISECS
			 */			    
			if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = null;
				Playlist playlist = null;

				filename = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit; buildLoadIntent passes 0, which turns the
				// age check off.
				long maxAgeInMilliseconds = intent.getLongExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeInMilliseconds);

				// Any of three cancel signals wins over a result, so a playlist loaded just before
				// a CANCEL is discarded and not broadcast.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);  
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent returnIntent = new Intent();
						returnIntent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_LOADED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getLoadedPlaylist get this playlist.
						loadedPlaylist = playlist;
						returnIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", filename);
						returnIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}
				} else {
					/*
					 * Send a notification to say the playlist wasn't loaded
					 */
					Intent returnIntent = new Intent();
					returnIntent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason here: STALE, NOT_FOUND or ERROR_LOADING, which also
					// covers a file that could not be parsed.
					returnIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.STATUS", status.name());
					returnIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(returnIntent);
				}

				return;
			}
			/*
			 * Expand arguments:
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILES_RES_ID
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TITLES_RES_ID
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.DESCRIPTIONS_RES_ID
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TRACK_TYPES_RES_ID
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.SAVE_AFTER_EXPANDING = FALSE
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME
			 */
			else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				int filesResourceId;
				int titlesResourceId;
				int descriptionsResourceId;
				int trackTypesResourceId;
				String filename;
				boolean saveAfterExpanding;
				String playlistId = null; 

				// Do the work  
				Playlist playlist = null;

				// EXPAND only works on an already loaded playlist; without one it ends in
				// ERROR_EXPANDING with a null playlist id.
				Playlist currentPlaylist = Audio610988_PlaylistManager.getLoadedPlaylist();

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// Missing resource ids default to 0 and are passed to getStringArray as they
					// are.
					filesResourceId        = intent.getIntExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId       = intent.getIntExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId   = intent.getIntExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename               = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off whatever the extra says; a null filename
					// keeps the extra's value, and saving then ends in ERROR_SAVING inside
					// savePlaylist.
					saveAfterExpanding     = !"".equals(filename) && intent.getBooleanExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion starts stops the job before any
					// expander is built.
					if (cancelRequested) {
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Save the expander in an instance variable so we know it is in progress
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (playlistExpander != null) {
								String[] files               = resources.getStringArray(filesResourceId);
								String[] titles              = resources.getStringArray(titlesResourceId);
								String[] descriptions  = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes    = resources.getStringArray(trackTypesResourceId);

								// Copy fields owned by the loaded playlist
								playlistExpander.tracks = currentPlaylist.tracks;
								// The expander starts from the loaded playlist's tracks, source,
								// size and extras, and addTracks appends the resource arrays
								// before build produces the new playlist.
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.size = currentPlaylist.size;
								playlistExpander.extras = currentPlaylist.extras;
								playlist = (playlistExpander.addTracks(files, titles, descriptions, trackTypes)).build();
							}
						}
					}

					// A cancel during addTracks or build overrides a playlist that was already
					// built, so nothing is sent to AudioService.
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						// Notify the AudioService about the expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes
						// loadedPlaylist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent returnIntent = new Intent();
							returnIntent.setAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored only after AudioService.onPlaylistExpanded, so the service is
							// told first and receivers of PLAYLIST_EXPANDED then find it here.
							loadedPlaylist = playlist;

							returnIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(returnIntent);    	
						}

						// Saving runs in the same job, so the stored status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					playlistId = null;

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} 

				return;
			}
			/*
			 * Save arguments:
			 * com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME
			 */
			else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; setting it here also covers the null-playlist
				// case, which goes straight from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = null;
				Playlist playlist = Audio610988_PlaylistManager.getLoadedPlaylist();

				filename = intent.getStringExtra("com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

				return;
			}
			else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.CANCEL".equals(action)) {
				// The real cancel work already happened in onStartCommand; this queued copy has
				// nothing left to do.
				return;
			}
		}
	}

	/*
	 * This method is overridden so we can shutdown in the correct
	 * state when the cancel Intent is received.
	 */
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier job is still busy in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610988.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFileCache.CancelState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which marks any pending or running loader and
				// expander again as it shuts down.
				stopSelf();
			}
		}

		// The intent is still passed on to the base class, so the CANCEL is queued like any other
		// and later ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
