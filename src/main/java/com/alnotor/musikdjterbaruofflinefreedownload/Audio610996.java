/*
 * Runs a playlist screen for an audio service: it builds or loads a playlist, shows it in a
 * RecyclerView, drives a bound AudioService for play, pause, seek, next and previous, and offers
 * per-track actions such as track info, ringtone, share, download and cache management. The
 * playlist comes either straight from resource arrays or, when those are expandable, from the
 * PlaylistManager service, which answers with local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the audio and cache services and registers three local receivers; onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters them again. Shuffle and repeat modes
 * are kept in shared preferences and copied onto both the activity's playlist and the service's
 * copy. Track info is fetched by background tasks started from onPrepareDialog, and the dialog's
 * fields are carried across rotation through onSaveInstanceState.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as the click listener for the music control buttons and as the adapter's row click and
 * context menu listener, so the adapter calls back into this activity for every row action.
 */
public class Audio610996 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	// Parent checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	// Broadcast manager
	private LocalBroadcastManager localBroadcastManager;
	
	// Toolbar
	private int mToolbarSwatchColor;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
	 * children and onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog's scroll view; saved across rotation and reset to 0
	 * whenever new info is filled, so fresh info opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. fillTrackInfo sets them, clearTrackInfo nulls them,
	 * and each is saved and restored under its own bundle key so a rotated dialog shows the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it, and onPrepareDialog
	 * fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The item being processed when starting the track info task. Retained
	 * through screen rotation via onSaveInstanceState() in order to finish
	 * the task.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running track info task, if any.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewBadHtml returns false for a stream URL equal to this value, which skips the stream info
	 * fetch; it is carried through the saved state. Declared volatile so a write on one thread is
	 * visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * Background pass that reconciles cache records with the files on disk; restarted on each
	 * cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshAnimating remembers a refresh animation requested before the menu existed, so
	 * onCreateOptionsMenu can start it; needsRefresh decides whether the refresh item stays in the
	 * menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needsRefresh;
	
	/**
	 * The list shown by the adapter. It can be swapped for the service's own instance in
	 * onServiceConnected or for a newly loaded one in PlaylistManagerReceiver, so callers must
	 * read the field each time rather than keep a copy.
	 */
	private Playlist playlist;
	
	private AudioCacheApi cacheSession;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart and again on connection; onStop unbinds only
	 * when it is true.
	 */
	private boolean cacheServiceBound;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through MediaNames; used to name the app in share text when no
	 * track text exists.
	 */
	int labelResId = -1;
	/**
	 * Kept between asking for a permission and receiving the answer: the context menu group that
	 * triggered the request, which also serves as the request code, and the row position. Both are
	 * -1 when nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls. applyToolbarTheme overwrites both; normalColor colours the active
	 * controls and accentColor the shuffle and repeat indicators in their idle modes.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Last text put in the title view. It is kept even when the view is missing, saved across
	 * rotation, and compared with the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart skips binding while either is true, and onStop unbinds when either is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Feature switches that gate the context menu sound and share entries and the toolbar share
	 * action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True when the track resources must be expanded through the PlaylistManager rather than built
	 * directly; it drives the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate on a fresh launch that did not come from a notification; the first point
	 * where both the playlist and the service exist plays track 0 once and clears it.
	 */
	private boolean autoPlayPending;
	private int lastRotation = -1;
	private boolean retainedForConfigChange;
	/**
	 * Track index passed in the launching intent, or -1. It takes precedence over autoPlayPending
	 * and is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Context menu group ids. The ringtone, notification and alarm ids double as permission
	 * request codes, so onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Shared preference keys holding the enum names of the shuffle order and the repeat mode.
	 */
	private static final String AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String AUDIO_PLAYLIST_REPEAT = "REPEAT_MODE";
	
	/**
	 * Builds the share sentence for a track. With a title, whichever of artist, album and year
	 * exist are appended in parentheses, comma separated, and a shareable URI follows; for example
	 * title A, artist B and year 2 give "A (B, 2)". Without a title the URI alone is used, and
	 * with no track the listening_to string gets an empty value.
	 */
	private String buildNowPlayingText(AudioItem trackInfo) {
	    String trackListeningTo = "";
	    if (trackInfo != null) {
	    
	            String title = trackInfo.title;
	            if (title != null && title.length() > 0) {
	                String artist = trackInfo.artist;
	                String album = trackInfo.album;
	                String year = trackInfo.year;
	                boolean haveArtist = (artist != null && artist.length() > 0);
	                boolean haveAlbum = (album != null && album.length() > 0);
	                boolean haveYear = (year != null && year.length() > 0);
	                // Parentheses are added only when at least one detail exists, so a bare title
	                // never ends with "()".
	                if (haveArtist || haveAlbum || haveYear) {
	                    title += " (";
	                    if (haveArtist) {
	                        title += artist;
	                        if (haveAlbum) {
	                            title += ", " + album;
	                        }
	                        if (haveYear) {
	                            title += ", " + year;
	                        }
	                    } else if (haveAlbum) {
	                        title += album;
	                        if (haveYear) {
	                            title += ", " + year;
	                        }
	                    } else if (haveYear){
	                        title += year;
	                    }
	                    title += ")";
	                }
	                if (trackInfo.isShareableLink()) {
	                    if (title.length() > 0) {
	                        title += " ";
	                    }
	                    title += trackInfo.uri;
	                }
	                trackListeningTo = title;
	            } else {
	                String url = trackInfo.uri;
	                if (url != null && url.length() > 0) {
	                    trackListeningTo = trackInfo.uri;
	                }
	            }
	        
	    }
	    return getString(R.string.listening_to, trackListeningTo);
	}
	
	/**
	 * Sets the sound once external storage write permission is held. Without it, the permission is
	 * requested either directly or after a rationale dialog; the group id is the request code and
	 * the pending fields carry the track to onRequestPermissionsResult. Every path that ends
	 * without a request clears both pending fields so a stale track is not used later.
	 */
	private void requestStorageThenSetRingtone(int type, int track) {
	    pendingPermissionRequest = type;
	    pendingTrackIndex = track;
	    DialogInterface.OnClickListener listener =
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    // One listener serves both dialog buttons; only the positive button sends
	                    // the request, any other button drops the pending request.
	                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE:
	                            // Request the permission.
	                            ActivityCompat.requestPermissions(
	                                    Audio610996.this,
	                                    new String[]{
	                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                    pendingPermissionRequest);
	                            break;
	                        case DialogInterface.BUTTON_NEGATIVE:
	                        default:
	                            pendingPermissionRequest = -1;
	                            pendingTrackIndex = -1;
	                            break;
	                    }
	                }
	            };
	    DialogInterface.OnCancelListener cancelListener =
	            new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    pendingPermissionRequest = -1;
	                    pendingTrackIndex = -1;
	                }
	            };
	    if (ContextCompat.checkSelfPermission(this,
	            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	            PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showConfirmDialog(getString(R.string.file_save_permission_request),
	                    listener, cancelListener);
	        } else {
	            // No explanation needed; request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{
	                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    pendingPermissionRequest);
	        }
	    } else {
	        // Permission has already been granted.
	        switch (type) {
	            case CONTEXT_MENU_GROUP_RINGTONE:
	                setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
	                break;
	            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
	                setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
	                break;
	            case CONTEXT_MENU_GROUP_ALARM_SOUND:
	                setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
	                break;
	        }
	        // Cleared here because no permission callback follows in this branch.
	        pendingPermissionRequest = -1;
	        pendingTrackIndex = -1;
	    }
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist file, passing the given age
	 * limit as an extra. onCreate passes one day, or 0 when a track info dialog is being restored,
	 * and onRestart passes one day. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long loadIfOlderThanMillis) {
	    Intent intent = new Intent(
	            "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.action.LOAD", null,
	            this, Audio610996_PlaylistManager.class);
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME",
	            "Audio610996_playlist.json");
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.MAX_AGE_MILLISECS",
	            loadIfOlderThanMillis);
	    startService(intent);
	}

	/**
	 * Fills the track info fields from the track and its Shoutcast info,
	 * if there is any.
	 */
	private void fillTrackInfo(AudioItem track,
			ShoutcastInfo trackInfo) {
		String shoutcastInfo;
		// Did we find Shoutcast info?
		if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			// Get title info
			if (trackInfo.getTitle().length() > 0) {
				// The stream's own title is placed two line separators below the track title.
				trackInfoTitle = track.title + lineSep + lineSep + trackInfo.getTitle();
			} else {
				// No title info
				trackInfoTitle = track.title;
			}
			// Build the info string
			shoutcastInfo = new StringBuilder()
					.append(getString(trackInfo.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline))
					.append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_bitrate,
							trackInfo.bitrate))
					.toString();
		} else {
			trackInfoTitle = track.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are set empty, so onPrepareDialog hides those rows for every
		// track filled here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Called when the track info is available, or when there is none,
	 * to show the track info dialog.
	 */
	void onTrackInfoReady(final AudioItem track,
			final ShoutcastInfo trackInfo) {
	    // The pending fields are cleared first, so onSaveInstanceState no longer stores an item to
	    // fetch again. The dialog swap is posted to the handler, which runs it on the main thread;
	    // when this is called from onPrepareDialog, posting also keeps the progress dialog from
	    // being removed while it is still being prepared.
	    pendingTask = null;
	    pendingTrackInfoItem = null;
	    
	    if (handler != null) {
	        handler.post(new Runnable() {
	            public void run() {
	                // The progress dialog is removed rather than dismissed, so onCreateDialog
	                // builds it anew on the next request.
	                Audio610996.this.removeDialog(DIALOG_GET_TRACK_INFO);
	                fillTrackInfo(track, trackInfo);
	                // Reset before showDialog so onPrepareDialog scrolls the new text to the top.
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
	                isNewBadHtml(track.uri);
	            }
	        });
	    }
	}

	/**
	 * Clears the track info fields, so no field from the previous track remains.
	 */
	void clearTrackInfo() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Called before the track info dialog is shown; a newly filled dialog opens scrolled to the top.
	 */
	void onShowTrackInfo() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Tints the shuffle button. SHUFFLE keeps the current drawable in normalColor, while
	 * SEQUENTIAL and any other order reset the drawable and use accentColor. Without the button
	 * nothing changes.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder playOrder) {
	    ImageButton shuffleButton =
	            (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
	        switch (playOrder) {
	            case SEQUENTIAL:
	                shuffleButton.setImageDrawable(getResources().getDrawable(
	                        R.drawable.ic_shuffle_black_24dp));
	                shuffleButton.setColorFilter(accentColor,
	                        PorterDuff.Mode.SRC_IN);
	                break;
	            case SHUFFLE:
	                shuffleButton.setColorFilter(normalColor,
	                        PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	                shuffleButton.setImageDrawable(getResources().getDrawable(
	                        R.drawable.ic_shuffle_black_24dp));
	                shuffleButton.setColorFilter(accentColor,
	                        PorterDuff.Mode.SRC_IN);
	        }
	    }
	}

	/**
	 * Applies an order to the activity's playlist and to the service's copy, updates the button,
	 * saves the order name in preferences and shows the optional toast. Either playlist may be
	 * null; each is updated on its own.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder playOrder, String toastMessage) {
	    // Update current playlist
	    if (playlist != null) {
	        playlist.order = playOrder;
	        // Choosing SHUFFLE reshuffles right away; switching back to SEQUENTIAL only changes
	        // the order field.
	        if (playOrder == Playlist.PlaylistOrder.SHUFFLE) {
	            playlist.shuffle();
	        }
	    }
	    Playlist servicePlaylist = null;
	    if (audioService != null) {
	        servicePlaylist = audioService.getPlaylist();
	    }
	    if (servicePlaylist != null) {
	        servicePlaylist.order = playOrder;
	        if (playOrder == Playlist.PlaylistOrder.SHUFFLE) {
	            if (playlist != null) {
	                // The service list is reshuffled only when isIdentical reports that its order
	                // differs from the activity's list.
	                if (!servicePlaylist.isIdentical(playlist)) {
	                    servicePlaylist.shuffle();
	                }
	            } else {
	                // With no activity playlist to compare against, the service list is always
	                // reshuffled.
	                servicePlaylist.shuffle();
	            }
	        }
	    }
	    // Update button
	    updateShuffleIndicator(playOrder);
	    // Store mode
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(AUDIO_PLAYLIST_MODE, playOrder.name());
	            editor.commit();
	        }
	    }
	    // Show toast
	    if (toastMessage != null && toastMessage.length() > 0) {
	        showToast(toastMessage);
	    }
	}

	/**
	 * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise;
	 * ALL_TRACKS and ONE_TRACK end up in normalColor, OFF and any other mode in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	    ImageView repeatButton = (ImageView)
	            findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {

	        switch (repeatMode) {
	            case ALL_TRACKS:
	    		    repeatButton.setImageDrawable(getResources(
							).getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeatButton.setColorFilter(ThemeUtils.getAttrColor(
	                        this, R.attr.colorPrimary));
	                // This filter replaces the colorPrimary one set just above, so the button ends
	                // up in normalColor.
	                repeatButton.setColorFilter(normalColor,
	                        PorterDuff.Mode.SRC_IN);
	                break;
	            case ONE_TRACK:
	    		    repeatButton.setImageDrawable(getResources(
							).getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                repeatButton.setColorFilter(normalColor,
	                        PorterDuff.Mode.SRC_IN);
	                break;
	            case OFF:
	                repeatButton.setImageDrawable(getResources().getDrawable(
	                        R.drawable.ic_repeat_black_24dp));
	                repeatButton.setColorFilter(accentColor,
	                        PorterDuff.Mode.SRC_IN);
	                break;
	            default:
				    repeatButton.setImageDrawable(getResources().getDrawable(
						    R.drawable.ic_repeat_black_24dp));
	                repeatButton.setColorFilter(accentColor,
	                        PorterDuff.Mode.SRC_IN);
	        }
	    }
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode and onto the activity's playlist
	 * by its field, then its name is saved under AUDIO_PLAYLIST_REPEAT so getRepeatMode returns it
	 * later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
	    if (audioService != null) {
	        audioService.setRepeatMode(repeatMode);
	    }
	    if (playlist != null) {
	        playlist.repeatMode = repeatMode;
	    }
	    // Update button
	    updateRepeatIndicator(repeatMode);
	    // Store mode
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(AUDIO_PLAYLIST_REPEAT, repeatMode.name());
	            editor.commit();
	        }
	    }
	    // Show toast
	    if (toastMessage != null && toastMessage.length() > 0) {
	        showToast(toastMessage);
	    }
	}

	/**
	 * Shows an OK and Cancel dialog. Both buttons share okListener, which tells them apart by its
	 * which argument; onCancel runs when the dialog is cancelled without a button.
	 */
	private void showConfirmDialog(String message,
	        DialogInterface.OnClickListener okListener,
	        DialogInterface.OnCancelListener onCancel) {
	    new android.support.v7.app.AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, okListener)
	            .setNegativeButton(android.R.string.cancel, okListener)
	            .setOnCancelListener(onCancel)
	            .create()
	            .show();
	}

	/**
	 * Exactly one of play or pause is visible. The playing flag is ANDed with
	 * isPlayingCurrentPlaylist, so while the service plays another list this screen shows the play
	 * button. Buttons not found in onCreate are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
	    isPlaying = isPlaying && isPlayingCurrentPlaylist();
	    if (playButton == null) {
	        playButton = (ImageButton)
	                findViewById(R.id.play);
	    }
	    if (playButton != null) {
	        if (isPlaying) {
	            playButton.setVisibility(View.GONE);
	        } else {
	            playButton.setVisibility(View.VISIBLE);
	        }
	    }
	    if (pauseButton == null) {
	        pauseButton = (ImageButton)
	                findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	        if (isPlaying) {
	            pauseButton.setVisibility(View.VISIBLE);
	        } else {
	            pauseButton.setVisibility(View.GONE);
	        }
	    }
	}
	
	/**
	 * True for a non-null URL that differs from lastBadHtml; a stream whose URL equals it skips
	 * the fetch in onPrepareDialog and shows empty info.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * From Android M on, writing system settings must be granted by the user in a settings screen.
	 * This confirms first, then opens that screen for this package with request code 50;
	 * onActivityResult then continues with the storage permission step, using the pending fields
	 * stored here.
	 */
	private void requestWriteSettingsThenSetRingtone(int type, int track) {
        pendingPermissionRequest = type;
        pendingTrackIndex = track;
	    DialogInterface.OnClickListener listener =
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE:
	                            Intent intent = new Intent(
	                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                            intent.setData(Uri.parse(
	                                    "package:com.alnotor.musikdjterbaruofflinefreedownload"));
	                            startActivityForResult(intent, 50);
	                            break;
	                        case DialogInterface.BUTTON_NEGATIVE:
	                        default:
	                        	pendingPermissionRequest = -1;
	                            pendingTrackIndex = -1;
	                            break;
	                    }
	                }
	            };
	    DialogInterface.OnCancelListener cancelListener = 
	            new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                	pendingPermissionRequest = -1;
	                    pendingTrackIndex = -1;
	                }
	            };
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
	            listener, cancelListener);
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the visible text instead of queuing
	 * new toasts. Null and empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
		}
	}

	/**
	 * Derives normalColor and accentColor, then tints every control. A color of -1 means none was
	 * supplied, so normalColor comes from the toolbar theme's text color and stays unchanged when
	 * there is no toolbar theme. accentColor starts equal to normalColor and becomes the theme's
	 * secondary text color when a theme exists.
	 */
	private void applyToolbarTheme(int toolbarSwatchColor) {
	    // Set the colors for the music controls
	    if (toolbarSwatchColor == -1) {
	        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	        if (theme != 0) {
	            normalColor = ThemeUtils.getTextColor(
	                    ThemeUtils.resolveTheme(this, theme));
	        }
	    } else {
	        normalColor = toolbarSwatchColor;
	    }
	    accentColor = normalColor;
	    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    if (theme != 0) {
	        accentColor = ThemeUtils.getSecondaryTextColor(
	                ThemeUtils.resolveTheme(this, theme), normalColor);
	    }
	    // play
	    ImageView play = (ImageView) findViewById(R.id.play);
	    if (play != null) {
	        play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	    }
	    // pause
	    ImageView pause = (ImageView) findViewById(R.id.pause);
	    if (pause != null) {
	        pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	    }
		TextView nowPlayingTextView = (TextView) findViewById(R.id.track_title);
		if (nowPlayingTextView != null) {
			nowPlayingTextView.setTextColor(normalColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(normalColor);
		}
		// Next
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// previous
		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat get the accent tint here; updateShuffleIndicator and
		// updateRepeatIndicator retint them according to the current modes.
		ImageView shuffleButton =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(accentColor,
			    PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(normalColor);
		}
	}

	/**
	 * Builds "audio_event" from a lower-cased literal.
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Checks the request and hands the work to SetRingtoneService. It needs mounted external
	 * storage, a playlist, a valid index and a non-live track; a ringtone, but not a notification
	 * or alarm sound, also needs a cellular radio. Each failure shows its own long toast. The
	 * service receives the item, the playlist's folder and the RingtoneManager type.
	 */
	private void setRingtoneFromTrack(int from, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(from)) {
					track = playlist.getItem(from);
				}
				if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can't be set on devices without a cellular radio
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.AUDIO_ITEM",
                                    track);
                            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
				} else {
	                Toast.makeText(this,
	                	R.string.error_could_not_get_selected_item,
	                    Toast.LENGTH_LONG).show();
				}
			} else {
	            Toast.makeText(this, R.string.error_no_playlist,
	            		Toast.LENGTH_LONG).show();
			}
        } else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * The view lookup is cached; while the view is missing the text is dropped.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView =
				    (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Starts a track. The index is made current in the activity's playlist first, then the item is
	 * read through the adapter; without an item or a service reference nothing else happens. The
	 * service gets this playlist and a play intent carrying the index, and the UI is refreshed now
	 * if bound, or once the bind completes.
	 */
	private void playTrack(int track) {
	    if (playlist != null) {
	        playlist.setCurrentIndex(track);
	    }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null) {
			playItem = adapter.getItem(track);
		}
	    if (playItem != null && audioService != null) {
	        // Select the track in the audioService
	        audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	        audioService.setStartOver(false);

	        // Start the audioService and play the position
	        Intent audioIntent = new Intent(
	            audioService.getPlayAction(), null,
	            Audio610996.this, audioService.getClass());
	        audioIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TRACK_INDEX", track);
	        startService(audioIntent);
	        // Nulled so the next setTrackTitle looks the view up again and refreshPlaybackUi takes
	        // the branch that rewrites the title from the service.
	        trackTitleView = null;
			// Reached when audioService is set but serviceBound is false, as after
			// onServiceDisconnected; binding again makes onServiceConnected refresh the UI.
			if (!serviceBound) {
	        	// Not bound to the audioService yet
	        	serviceBinding = true;
	        	bindService(audioIntent, serviceConnection,
		            Context.BIND_AUTO_CREATE);
	        } else {
	        	refreshPlaybackUi();
	        }
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView =
				    (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeLabel(int type) {
		int typeLabelId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException(
					"Invalid type: " + type);
		}
		return getString(typeLabelId);
	}

	/**
	 * statusText is updated even while the view is missing, so the saved state and later
	 * comparisons see the latest title.
	 */
	private void setTrackTitle(String title) {
	    statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the PlaylistManager to rebuild the playlist from the resources.
	 */
	private void expandPlaylist() {
	    // Rebuilds the playlist from the track resource arrays through the PlaylistManager. A
	    // playlist carrying the key, load mode, saved order, repeat mode and the class name as id
	    // is handed over through the manager's static setter rather than as an intent extra; the
	    // intent then names the four resource arrays and the file, and asks for saving afterwards.
	    // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
	    // it.
	    Intent intent = new Intent(
	            "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.action.EXPAND", null,
	            getApplicationContext(), Audio610996_PlaylistManager.class);
	
	    Playlist.PlaylistExpander builder =
	            new Playlist.PlaylistExpander(this);
	    builder.key = "Audio610996/playlist_1052506_715513_610996";
	    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
	    builder.order = getShuffleMode();
	    builder.repeatMode = getRepeatMode();
	    builder.id = getClass().getName();
	    Playlist builtPlaylist =
	            builder.build();
	
	    Audio610996_PlaylistManager.setLastLoadedPlaylist(builtPlaylist);
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILES_RES_ID",
	            R.array.Audio610996_track_files);
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TITLES_RES_ID",
	            R.array.Audio610996_track_titles);
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	            R.array.Audio610996_track_descriptions);
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	            R.array.Audio610996_track_types);
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME",
	            "Audio610996_playlist.json");
	    intent.putExtra(
	            "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	            true);
	    startService(intent);
	    startRefreshAnimation();
	}

	/**
	 * Points the adapter at the current playlist, creating the adapter on first use, restores the
	 * saved list position and then settles any pending auto-play. It runs after the playlist is
	 * built in onCreate and after each load or expansion broadcast.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio610996));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore saved position if available
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 when nothing has been saved.
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}

        // Auto-play needs both a playlist and a service; when either is missing the flags stay set
        // and onServiceConnected repeats the check.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist. A service that is playing, or paused on this list, is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached from both branches, so whichever auto-play was handled does not happen
            // again.
            autoPlayPending = false;
        }
	}

	/**
	 * Named preference file for the shuffle and repeat modes; the list position and playback state
	 * go to getPreferences, a file private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.alnotor.musikdjterbaruofflinefreedownload.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Reads the saved repeat mode, OFF when nothing was stored. valueOf throws for a stored string
     * that is not a RepeatMode name, so the playlist and service fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(AUDIO_PLAYLIST_REPEAT,
                    Playlist.RepeatMode.OFF.name()));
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
     * Reads the saved order, SEQUENTIAL when nothing was stored.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder playOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf never returns null and throws if the stored string is not a PlaylistOrder name.
            // The fallbacks below therefore run only when getPrefs returns null.
            playOrder = Playlist.PlaylistOrder.valueOf(
                    prefs.getString(AUDIO_PLAYLIST_MODE,
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            playOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playOrder;
    }

	/**
	 * Stores the list position and playback state in the preferences.
	 */
	private void savePlaybackState() {
		// Nothing is stored without a layout manager. With one, the first fully visible row is
		// always stored, and the playback state and current index are added only while a playlist
		// exists.
		int firstVisible = -1;
		if (layoutManager != null) {
			firstVisible =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no item is fully visible, so 0 is stored instead.
			if (firstVisible == RecyclerView.NO_POSITION) {
			    firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
				    if (playlist != null) {
				        editor.putString("playerState", playlist.playbackState.name());
			            editor.putInt("currentTrack", playlist.getCurrentIndex());
				    }
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service reference exists and its playlist is the same list as this screen's,
	 * per isSamePlaylist. AudioServiceReceiver ignores every broadcast unless this holds, and the
	 * prev and next buttons use it to choose between the service and the local playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
        return (
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns whether the app may write system settings.
	 */
	private boolean canWriteSettings() {
	    boolean writeOk = true;
	    // Before Android M the settings permission needs no runtime grant, so true is returned
	    // without a check.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        writeOk = Settings.System.canWrite(this);
	    }
	    return writeOk;
	}

	/**
	 * Returns true unless the device is known to have no cellular radio.
	 */
	private boolean hasCellularRadio() {
	    TelephonyManager telephonyManager = (TelephonyManager)
	    		getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as having a radio, so only PHONE_TYPE_NONE hides the
	    // ringtone entry and blocks setting ringtones.
	    return telephonyManager == null ||
	    		telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE;
	}
		
	/**
	 * Start the refresh menu item animating, or remember to do so once
	 * the menu item exists.
	 */
	private void startRefreshAnimation() {
		// Expanding the refresh item's action view is the animation; without the menu item the
		// flag is set so onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Stop the refresh menu item animating
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a start still waiting for the menu is dropped as
		// well.
		refreshAnimating = false;
	}

	/**
	 * Connection to the AudioService.
	 */
	private ServiceConnection serviceConnection =
			new ServiceConnection() {

		// Runs on the main thread once the bind completes. It takes the service from the binder,
		// refreshes the UI and blinks the time if paused on this list. It then reconciles
		// playlists: a non-empty service list that is the same playlist replaces the activity's
		// instance so both share one object, while a missing or empty one is given the activity's
		// list. Last, any pending auto-play runs and the indicators show the stored modes.
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder binder) {
			// audioService can still be null here, so each later use checks it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Blink the time if the service is paused on this playlist
			if (audioService != null &&
			        isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
			    Playlist servicePlaylist = audioService.getPlaylist();
			    if (servicePlaylist != null &&
			            servicePlaylist.size() != 0) {
	                // A different playlist is left alone: the service keeps its own list while the
	                // screen shows this one.
	                if (playlist.isSamePlaylist(servicePlaylist)) {
	                    // It's the same playlist, use the service's one
	                    playlist = servicePlaylist;
    		            audioService.startIndex = 0;
	                    audioService.setStartOver(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter)
	                            recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.setPlaylist(servicePlaylist);
	                    }
	                }
			    } else {
			        // The service has no playlist yet: send ours
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
	                audioService.setStartOver(false);
			    }
				// A track passed in the launching intent wins over the default auto-play of track
				// 0. Both flags are cleared so playback is started only once. Either plays only if
				// the service is stopped, or paused on another playlist.
				boolean mayPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (mayPlay) playTrack(autoPlayTrack);
	                autoPlayTrack = -1;
	                autoPlayPending = false;
	            } else if (autoPlayPending) {
	                if (mayPlay) playTrack(0);
	                autoPlayPending = false;
	            }
			}
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its old reference, which is why playTrack
			// binds again when serviceBound is false.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Selects the shared cache file, folds this activity's own cache file into it with
		// mergeAndDelete, and starts a new CacheSyncTask after asking any earlier one to stop.
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder binder) {
            audioCacheService =
                    (AudioCacheService)
                    ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio610996_cache.dat");
			// Checks the cache entries of the playlist against the files on disk.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = Audio610996.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// cacheSession is nulled with the flag; audioCacheService keeps its reference.
			cacheSession = null;
		}
	};

	/**
	 * Each run toggles the current time between visible and invisible, so the text blinks while
	 * paused; startTimeBlink and stopTimeBlink drive it, and BlinkTimer decides when runs happen.
	 */
	private BlinkTimer timeBlinker =
			new BlinkTimer(new Runnable() {

		public final void run() {
			if (currentTimeView != null) {
				// Shows the text when timeTextVisible is true, then flips the flag, so successive
				// runs alternate.
				currentTimeView.setVisibility(timeTextVisible ?
					View.VISIBLE :
					View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	private boolean timeTextVisible = false;
	/**
	 * Created during construction on the main thread, so work posted to it runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the progress bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		// Copies the service position into the seek bar and time text, then posts itself again a
		// second later only while the service is playing, so it stops by itself after a pause or
		// stop. A position of -1 is shown as 0:00.
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (progressBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					progressBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					progressBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Applies the service's current track and state to a newly loaded
	 * playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Carries the current track over to a freshly loaded playlist before the service receives
		// it. Its callers have already set the playlist field to newPlaylist. If the service's
		// list is not isSameAs that field but is the same playlist as the new one, the current
		// index is kept or found again; the new list then takes the service's playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service busy with another list keeps it, and nothing is handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if index 3 of the service list holds the item the service
					// reports as current, 3 is kept; otherwise the current item is looked up in
					// the new list, first by equality and then by URI, and -1 means not found.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Reached when the service list isSameAs the field playlist or matches the new
				// one. In both cases the new playlist takes the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist, so a service without a list always
			// gets this one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * AudioServiceReceiver
	 * Listens for AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are dropped unless the service is playing this screen's playlist.
		 * STATE_CHANGED updates buttons, title, time and blinking for the new state and redraws
		 * the rows; POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED sets the
		 * title; ERROR shows its message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if (!isPlayingCurrentPlaylist()) {
	            return;
	        }
			if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.STATE_CHANGED".equals(action)) {
			    String stateString = intent.getStringExtra(
			                "com.alnotor.musikdjterbaruofflinefreedownload.extra.STATE");
			    intent.getIntExtra(
			                "com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE", 0);
			    // valueOf throws for a missing or unknown state string, so the sender must include
			    // a valid PlaybackState name.
			    AudioService.PlaybackState state =
			                AudioService.PlaybackState.valueOf(stateString);
			    switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
				        // onStop nulls progressBar, so it is looked up again here.
				        if (progressBar == null) {
					        progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
						stopTimeBlink();
				        // Clear the title unless it is "No track"
				        if (statusText != null && !statusText.equals(
                                Audio610996.this.getString(
                                R.string.no_track))) {
			                setTrackTitle("");
				        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also sets the bar's maximum and the total time for the
                        // new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
					    // Show the play arrow
                        updatePlayPauseButtons(false);
	    			    // Blink the time text
	 	    			startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Update adapter so icons change
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
                    adapter.notifyDataSetChanged();
				}
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
        			int seekPosition = intent.getIntExtra(
        				    "com.alnotor.musikdjterbaruofflinefreedownload.extra.SEEK_POSITION", 0);
	        		progressBar.setProgress(seekPosition);
		        	setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
			            action)) {
                String nowPlayingText = intent.getStringExtra(
                            "com.alnotor.musikdjterbaruofflinefreedownload.extra.NOW_PLAYING_TEXT");
                // An empty text shows "No track". A non-empty text while the service is stopped
                // blanks the title unless it already reads "No track", matching the Stopped branch
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped &&
				        statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
			        nowPlayingText = "";
			    }
			    setTrackTitle(nowPlayingText);
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.ERROR".equals(action)) {
			    String error = intent.getStringExtra(
			                "com.alnotor.musikdjterbaruofflinefreedownload.extra.ERROR_MESSAGE");
			    if (error != null) {
			        setTrackTitle(error);
			    }
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Synchronizes the cache items with the tracks of the loaded playlist.
	 */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheServiceConnection before execute; every field the task uses is read through
         * it.
         */
        Audio610996 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changedCache = false;
		    if (host.playlist != null && host.audioCacheService != null) {
		        // When isCacheAllowed() is false, present and available stay false below, so every
		        // saved or downloaded entry is treated as missing.
		        boolean cacheAllowed =
		                ConnectionPolicy.isCacheAllowed();
		        boolean downloadAllowed =
		                ConnectionPolicy.isDownloadAllowed();
		        if (host.audioService != null) {
		            boolean samePlaylist = host.playlist.isSamePlaylist(
		                    host.audioService.getPlaylist());
		            // When the service plays another list the current track is AudioItem.empty();
		            // both later uses of isCurrentTrack also require samePlaylist, so no item is
		            // treated as current then.
		            AudioItem currentTrack = (samePlaylist) ?
		                    host.audioService.getCurrentItem() : AudioItem.empty();
		            int count = host.playlist.size();
		            for (int i=0; i<count; i++) {
		                // Checked for each item, so cancel(true) from onStop or a new connection
		                // ends the loop early.
		                if (isCancelled()) {
		                    break;
                        }
                        AudioItem item =
                                host.playlist.getItem(i);
    		            if (item == null) {
	                		continue;
	                	}
						String key = item.uri;
						boolean isCurrentTrack = item.matches(currentTrack);
						if (host.audioCacheService.isTracked(key)) {
	                         CacheItem cache =
		                             host.audioCacheService.getCacheItem(key);
							// A saved entry stays saved only while caching is allowed and its file
							// exists; otherwise its saved flag is cleared.
							if (cache.saved) {
	                            boolean present = false;
	                            if (cacheAllowed) {
	                                present = (host.audioCacheService != null
		                                && cache.fileName != null
		                                && cache.fileName.length() > 0
		                                && (new File(
		                                    host.audioCacheService.getFilePath(cache.fileName))).exists());
	                            }
							if (!present) {
                                host.audioCacheService.setSaved(key, false);
								changedCache = true;
							}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
	                            boolean available = false;
	                            if (cacheAllowed) {
	                                available = (host.audioCacheService != null
		                                && cache.fileName != null
		                                && cache.fileName.length() > 0
		                                && (new File(
		                                    host.audioCacheService.getFilePath(cache.fileName))).exists());
	                            }
							if (!available) {
	                            // Its cache file has disappeared, set NONE.
                                host.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
							} else {
								// File was found; set it as cached.
                                host.audioCacheService.setSaved(key, true);
							}
							changedCache = true;
							}
							// Get current status
					         CacheItem.CacheState cacheState = cache.state;
							// Queued items go back to the downloader only when downloads are
							// allowed and the item is downloadable and not live.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    host.audioCacheService.queueDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
							        cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on anything but the current track of
                                // the service's list is reset to STOPPED.
                                if (!samePlaylist || !isCurrentTrack) {
                                    host.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								changedCache = true;
                            }
                        }
                        }
                        // Set the status of the currently playing track
                        if (samePlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (host.audioService.isPlaying()) {
                                newState = (host.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else {
                                if (!host.audioService.isPaused()) {
                                    continue;
                                }
                                newState = 
                                        CacheItem.CacheState.PAUSED;
                            }
                            host.audioCacheService.setStatus(key, newState);
							changedCache = true;
							}
		            }
		        } else {
                    // Without an audio service only the file checks run; play marks are left
                    // untouched.
                    int count = host.playlist.size();
		            for (int i=0; i<count; i++) {
		                if (isCancelled()) {
		                    break;
		                }
                        AudioItem item =
                                host.playlist.getItem(i);
    		            if (item == null) {
	                		continue;
	                	}
						String key = item.uri;
						if (host.audioCacheService.isTracked(key)) {
	                        CacheItem cache =
		                            host.audioCacheService.getCacheItem(key);
							if (cache.saved) {
	                            boolean present = false;
	                            if (cacheAllowed) {
	                                present = (host.audioCacheService != null
	                                		&& cache.fileName != null
		                                		&& cache.fileName.length() > 0
		                                		&& (new File(
		                                    		host.audioCacheService.getFilePath(cache.fileName))).exists());
	                            }
								// A present saved file needs no change; continue also skips the
								// changedCache flag below.
								if (present) {
									continue;
								}
                                host.audioCacheService.setSaved(key, false);
							} else {
								// Entries neither saved nor DOWNLOADED need no check.
								if (cache.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
	                            boolean available = false;
	                            if (cacheAllowed) {
	                                    available = (host.audioCacheService != null
	                                    		&& cache.fileName != null
		                                    		&& cache.fileName.length() > 0
		                                    		&& (new File(
		                                        		host.audioCacheService.getFilePath(cache.fileName))).exists());
	                                }
							if (!available) {
	                                    // Its cache file has been removed, set NONE.
                                host.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								} else {
									// File was found; set it as cached.
                                host.audioCacheService.setSaved(key, true);
								}
							}
							// Every path reaching this line has changed a status.
							changedCache = true;
						}
					}
				}
		    } else if (host.playlist != null) {
                AudioCacheService audioCacheService = host.audioCacheService;
		    }
			// Boxed because the raw-typed AsyncTask passes its result as an Object.
			return Boolean.valueOf(changedCache);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changedCache =
				(Boolean) result;
			if (!isCancelled() && changedCache) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
        protected final void onCancelled() {
	    }
    }
    
	/**
	 * PlaylistManagerReceiver
	 * Listens for PlaylistManager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the PlaylistManager's replies. A loaded or expanded playlist replaces the field,
		 * takes the stored repeat and shuffle modes, is synced with the service and shown; a load
		 * that found no file starts an expansion; an ERROR_EXPANDING status stops the refresh
		 * animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
			    // Hand the playlist to the service only if it has none
			    // or is already playing this one.
                boolean playingUs = audioService != null &&
			            (audioService.getPlaylist() == null ||
			                audioService.getPlaylist().isSamePlaylist(
				                playlist));
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.PlaylistOrder playOrder = getShuffleMode();
		        Playlist builtPlaylist = 
		                Audio610996_PlaylistManager.getLastLoadedPlaylist();
			    if (builtPlaylist != null) {
			        playlist = builtPlaylist;
			        playlist.repeatMode = repeatMode;
                    playlist.order = playOrder;
			        syncServicePlaylist(playlist);
	                refreshPlaylistAdapter();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
					// After a load the list is sent back for saving; after an expansion the
					// manager was already asked to save through SAVE_AFTER_EXPANDING.
					savePlaylist();
					// Hands the list over again for a service that had no list or was on the old
					// copy, whatever syncServicePlaylist already did.
					if (playingUs) {
						audioService.setPlaylist(playlist);
				        audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					// Is audioService paused on this playlist?
					if (audioService != null &&
					        isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
								action)) {
				// Need to expand the playlist
				expandPlaylist();
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
								action)) {
                boolean playingUs = audioService != null &&
			            (audioService.getPlaylist() == null ||
			                audioService.getPlaylist().isSamePlaylist(
				                playlist));
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.PlaylistOrder playOrder = getShuffleMode();
		        Playlist builtPlaylist = 
		                Audio610996_PlaylistManager.getLastLoadedPlaylist();
			    if (builtPlaylist != null) {
			        playlist = builtPlaylist;
			        playlist.repeatMode = repeatMode;
                    playlist.order = playOrder;
			        syncServicePlaylist(playlist);
	                refreshPlaylistAdapter();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
					if (playingUs) {
						audioService.setPlaylist(playlist);
				        audioService.startIndex = 0;
					}
				}
				// Stopped whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
			} else if ("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String playlistStatus =
					intent.getStringExtra(
					    "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.STATUS");
    			if (playlistStatus != null) {
	    			// valueOf throws for a status string that is not a PlaylistStatus name.
	    			PlaylistStatus status = PlaylistStatus.
		    			valueOf(playlistStatus);
			    	switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
						        break;
                        case ERROR_EXPANDING:
						        stopRefreshAnimation();
                            break;
                        default:
                            break;
					}
				}
		    }
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then starts a SAVE of
	 * the playlist file; the reply is a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.action.SAVE", null,
			    this, Audio610996_PlaylistManager.class);
		playlistIntent.putExtra(
			    "com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManager.extra.FILENAME",
			    "Audio610996_playlist.json");
		Audio610996_PlaylistManager.setLastLoadedPlaylist(playlist);
		startService(playlistIntent);
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// The time is made visible after stopping, since the blinker may have left it hidden.
		// Nothing happens while currentTimeView is still null.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called by the PlaylistAdapter when a track is clicked.
	 */
	@Override
    public final void onItemClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    	if (position < 0) {
    		return;
    	}
        playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called by the PlaylistAdapter to fill the context menu of a track.
	 */
	@Override
    public final void onCreateContextMenu(ContextMenu menu,
            int position) {
        // Builds the menu for one row. Each entry uses its group id as the action and the row
        // position as its item id, which onContextItemSelected reads back. The track info entry
        // appears only when the item exists, and the ringtone entry also needs a cellular radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 goes straight to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingTrackInfoItem = audioItem;
					// Showing DIALOG_GET_TRACK_INFO starts the fetch: onPrepareDialog reads
					// pendingTrackInfoItem and launches the matching task.
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}
		// Labelled so the nested switch below can leave both switches at once with break
		// menuGroups.
		menuGroups:
		switch (groupId) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Each sound entry goes through the settings permission first and the storage
					// permission second; both steps keep the group id and position in the pending
					// fields.
					if (canWriteSettings()) {
						requestStorageThenSetRingtone(CONTEXT_MENU_GROUP_RINGTONE, position);
					} else {
						requestWriteSettingsThenSetRingtone(CONTEXT_MENU_GROUP_RINGTONE, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetRingtone(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsThenSetRingtone(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetRingtone(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
					} else {
						requestWriteSettingsThenSetRingtone(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to,
									MediaNames.getDisplayName(this, labelResId)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			default:
				switch (groupId) {
					// Downloads the item, passing a PendingIntent that plays this position through
					// AudioService together with a second PendingIntent that reloads the playlist
					// file. The cache service is called directly when connected; otherwise a
					// DOWNLOAD intent is sent.
					case 11:
						// Download the track and play it when done
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
								// Each PendingIntent takes its own code from IdGenerator.next().
								// The system treats PendingIntents with equal intents and equal
								// codes as the same one.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TRACK_INDEX",
										position);
								playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE",
										0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYLIST_MANAGER_PREFIX",
										Audio610996_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TITLE",
											title);
								}
								Intent loadIntent = Audio610996_PlaylistManager.createLoadIntent(this,
										"Audio610996_playlist.json");
								playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
										// Inside the inner switch a plain break leaves only that
										// switch, so control reaches the analytics calls after it
										// and returns true.
										break;
									}
									Intent downloadIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
						// break menuGroups leaves both switches, skipping the analytics calls, and
						// reaches the final return true.
						break menuGroups;
					case 12:
						// Download the track
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
								return true;
							}
						}
						break menuGroups;
					case 13:
						// Cancel the download
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break menuGroups;
					case 14:
					case 15:
						// Both group ids start the track at this position.
						playTrack(position);
						break;
					case 16:
						// Pause
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setStartOver(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuGroups;
					case 17:
						// Stop
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setStartOver(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuGroups;
					case 18:
						// Rewind to the start
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setStartOver(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemKey(position), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(position), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									// Returns here only when an adapter exists; otherwise the
									// final return true is reached anyway.
									return true;
								}
							}
						}
						break menuGroups;
					case 19:
						// Delete the downloaded file
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(audioItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.FROM_URI",
										audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break menuGroups;
					default:
						return super.onContextItemSelected(item);
				}
				// Reached after a plain break from the inner switch, as when a download with play
				// is started or a track is played.
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio610996_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
							R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
	    return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 leaves the control bar's background unchanged.
		if (color != -1) {
			mToolbarSwatchColor = color;

			// Redraw the Controls
			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(mToolbarSwatchColor);
			}
		}
		// The toolbar text color is passed on as the control color; -1 falls back to the toolbar
		// theme.
		applyToolbarTheme(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list, restores the track info
	 * and refresh state after rotation and reads the auto-play extras. The playlist then either
	 * comes later from the PlaylistManager when the track resources are expandable, or is built at
	 * once from the resource arrays. A load or expansion already in progress is not restarted;
	 * only the flags and the animation are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio610996_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the ids from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelResId == -1) {
			labelResId = MediaNames.getLabelResId(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// gettingTrackInfo is true when a dialog was open or a fetch was running at rotation;
			// either one makes the playlist load below use an age limit of 0.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The intent's auto-play track is used only on a fresh start, so a rotation does not
			// play it again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// A fresh start plays track 0 automatically unless the launch came from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// Skipped while the manager is already loading or expanding, since that run's broadcast
		// delivers the list.
		if (!Audio610996_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio610996_track_types,
					R.array.Audio610996_track_files);
			if (playlistExpandable) {
				// Keeps the refresh item in the menu for expandable playlists.
				needsRefresh = true;
				// Reload right away when restoring a track info dialog
				loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio610996/playlist_1052506_715513_610996";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio610996_track_files,
						R.array.Audio610996_track_titles,
						R.array.Audio610996_track_descriptions,
						R.array.Audio610996_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				// Built at once from the resource arrays, with no broadcast to wait for.
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After rotation the flags come from the saved state; only a fresh start computes them
			// here.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio610996_track_types,
						R.array.Audio610996_track_files);
			}
			if (Audio610996_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; their contents are
	 * set in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int number) {
		Dialog dialog = null;
		switch (number) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						Audio610996.this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and drops the pending
				// item so it is not restored after rotation; removing the dialog makes the next
				// request build a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(number);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens. Any
		// order other than SEQUENTIAL checks shuffle-on, and any repeat mode other than ONE_TRACK
		// or ALL_TRACKS checks repeat-off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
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
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Handled items return true; the rest, including the shuffle entries after their mode has
		// been applied, go to the base class.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so refreshPlaylistAdapter can restore it when
				// the rebuilt list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat changes need a playlist; without one the item goes to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// With a track in the service, the share text is its title, unless that is "No
				// track", plus a shareable URI; otherwise the playlist's current item is
				// described; when the text is still empty the app's display name is used.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getTitle();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableLink()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to,
						MediaNames.getDisplayName(this, labelResId)) : text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Set the values
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(
                                    R.string.track_has_no_title));
						}
					}
					// Artist, album, year, stream info and description share one pattern: the
					// heading, divider and text are shown or hidden together.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
		                        descriptionText.setText(trackInfoDescription);
		                        descriptionText.setVisibility(View.VISIBLE);
		 					// Restore the scroll position of the dialog
		                        final ScrollView scrollView =
			                            (ScrollView) trackInfoView
                                                .findViewById(R.id.scrollview);
		                        if (scrollView != null) {
		    	                    // Posted to the view's queue instead of scrolling while the
		    	                    // content is still being set.
		    	                    scrollView.post(new Runnable() {
				                        public void run() {
					                        scrollView.scrollTo(0, trackInfoScrollY);
				                        }
			                        });
		                        }
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				final AudioItem trackToReview =
					pendingTrackInfoItem;
				if (trackToReview == null) {
					if (handler != null) {
						// Removal and its toast are posted instead of being done while the dialog is
						// still being prepared.
						handler.post(new Audio610996_TrackInfoErrorToast(this));
					}
					break;
				}
				if (trackToReview.source.isLive()) {
					// Get the Shoutcast info of the stream
					String streamUrl = trackToReview.uri;
					// A stream whose URL equals lastBadHtml is shown at once with empty info
					// instead of being fetched.
					if (isNewBadHtml(streamUrl)) {
						pendingTrackInfoItem = trackToReview;
						TrackResolveTask shoutcastTask =
							new TrackResolveTask(new Audio610996_TrackResolveListener(this, trackToReview));
						// Kept in pendingTask so cancelling the progress dialog, or onDestroy, can
						// cancel the task.
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{streamUrl});
					} else {
						onTrackInfoReady(trackToReview,
							ShoutcastInfo.empty());
					}
				} else {
	        		pendingTrackInfoItem = trackToReview;
	                TrackInfoCallback listener = new Audio610996_TrackInfoHandler(this, trackToReview);
	                if (trackToReview.isAsset()) {
		                AssetMetadataTask assetTask =
		                		new AssetMetadataTask(listener);
		                pendingTask = assetTask;
						try {
		                    String filename = trackToReview.uri;
		                    // The list may still be loading after a rotation; then there is no folder.
		                    String folder = playlist != null ? playlist.folder : null;
		                    // For example folder "a" and file "b.mp3" open "a/b.mp3"; a null or
		                    // empty folder opens the file name alone.
		                    String path = folder != null && !"".equals(folder) ?
		                    		folder + "/" + filename : filename;
						    // openFd throws IOException for a missing asset and for an asset
						    // stored compressed.
						    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					    } catch (IOException e) {
						    e.printStackTrace();
							// The pending fields are cleared so the item is not fetched again
							// after rotation; the posted fallback receives the track instead.
							pendingTask = null;
		                    pendingTrackInfoItem = null;
						    if (handler != null) {
		            		    handler.post(new Audio610996_TrackInfoFallback(this, trackToReview));
					    	}
						}
	                } else {
	                    RemoteMetadataTask remoteTask =
	                    		new RemoteMetadataTask(listener);
	                    pendingTask = remoteTask;
		                remoteTask.execute(new String[]{trackToReview.uri});
	                }
                }
				break;
		}
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// The blinking would otherwise go on and hold the activity.
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Saves the track info dialog and playlist state so that it can be
	 * restored in onCreate().
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keep the item whose track info is being fetched so the
		// fetch can be finished after a rotation.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// Remember the scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

    @Override
	protected void onPause() {
		super.onPause();
		// Save the list position and playback state
		savePlaybackState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, which runs when the
		// activity is destroyed to be recreated.
		retainedForConfigChange = false;
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist refreshes it according to the manager's last status.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio610996_PlaylistManager.readStatus(this);
			// EXPANDED re-runs the expansion and skips the file load. SAVED loads the file with
			// the same one-day limit as onCreate. Any other status leaves the playlist as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio service unless a bind is done or in progress, binds the cache service, and
	 * registers the three local receivers, each only if onStop has cleared it. It ends with a UI
	 * refresh so the controls match the current service reference before any connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.alnotor.musikdjterbaruofflinefreedownload.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows later on
			// the main thread.
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Taken from bindService's result, so a failed bind is tried again on the next
			// onStart.
			cacheServiceBound = bindService(new Intent("com.alnotor.musikdjterbaruofflinefreedownload.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.STATE_CHANGED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.POSITION_CHANGED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.TRACK_CHANGED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alnotor.musikdjterbaruofflinefreedownload.Audio610996.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio610996_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending, or a lost connection, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are looked up again on their next use.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * onClick
	 * Called when a music control is clicked by the user
	 * @param selectedOptionView The view that was clicked
	 */
	@Override
	public void onClick(View selectedOptionView) {
		// Dispatches the control buttons. Play hands the playlist to the service and starts its
		// current index; pause and stop send the matching actions. Prev and next go to the service
		// only when it plays this list, otherwise they move the local playlist's current item and
		// redraw. Shuffle toggles between the two orders, and repeat cycles OFF, ONE_TRACK,
		// ALL_TRACKS.
		if (selectedOptionView != null) {
	        int id = selectedOptionView.getId();
	        if (id == R.id.play) {
    	        if (audioService != null) {
    	            audioService.setPlaylist(playlist);
    	            audioService.startIndex = 0;
	        	    Intent playIntent = new Intent(
	    	            audioService.getPlayAction(), null,
	            	    Audio610996.this, audioService.getClass());
				    playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.TRACK_INDEX",
				        playlist != null ? playlist.getCurrentIndex() : 0);
				    playIntent.putExtra("com.alnotor.musikdjterbaruofflinefreedownload.extra.PLAYER_TYPE",
				        0);
				    startService(playIntent);
	        	    getEventName();
		            getActivityTitleForAnalytics();
	            }
	        } else if (id == R.id.pause) {
    	        if (audioService != null) {
					Intent pauseIntent = new Intent(
	    	            audioService.getPauseAction(), null,
	            	    Audio610996.this, audioService.getClass());
					startService(pauseIntent);
				}
	        } else if (id == R.id.stop) {
    	        if (audioService != null) {
					Intent stopIntent = new Intent(
	    	            audioService.getStopAction(), null,
	            	    Audio610996.this, audioService.getClass());
					startService(stopIntent);
				}
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPrevAction(), null,
                    	Audio610996.this, audioService.getClass());
					startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Update display to show selected item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
					    Toast.makeText(this, R.string.error_no_playlist,
					            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null,
                    	Audio610996.this, audioService.getClass());
					startService(intent);
				} else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update display to show selected item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
					    Toast.makeText(this, R.string.error_no_playlist,
					            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
	        }
		}
    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the context menu group stored when asking; a grant sets that sound
		// for pendingTrackIndex, and the pending fields are cleared afterwards in every case.
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
			    super.onRequestPermissionsResult(requestCode, permissions,
			            grantResults);
			    break;
		}
		// Reset the pending request
		pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Called when the WRITE_SETTINGS settings screen returns.
	 */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	    // The grant is read again with canWriteSettings; resultCode is not used.
	    switch (requestCode) {
	        case 50:
	            if (canWriteSettings()) {
	                // WRITE_SETTINGS permission was granted
		            if (pendingPermissionRequest != -1 &&
				            pendingTrackIndex != -1) {
			            // Continues with the storage step, which stores the same pending values
			            // again.
			            requestStorageThenSetRingtone(pendingPermissionRequest,
						    pendingTrackIndex);
	                }
	            } else {
	                // Reset the request if the permission was not granted
		            pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.RINGTONE_SET".equals(
					action)) {
				"com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Looks up the seek bar again and redraws the controls from the service. While the service
	 * plays this screen's list, the bar's maximum becomes the track duration, the time texts and
	 * title are set, the progress updater starts if playing and a seek listener is attached;
	 * otherwise the controls are reset to 0:00, disabled and titled "No track".
	 */
	private void refreshPlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			// Update UI for current playlist
			if (audioService != null && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);
		        if (audioService.hasTrack()) {
				    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was just reset, no
                    // title exists yet, or it reads "No track", so an error message set by the
                    // receiver stays visible.
                    if (trackTitleView == null ||
                            statusText == null || 
                                statusText.equals(
                                    getString(
                                        R.string.no_track))) {
				        setTrackTitle(audioService.getTitle());
				    }
				    int currentPosition = audioService.getCurrentPosition();
				    String currentTimeString = null;
				    if (currentPosition != -1) {
					    progressBar.setProgress(currentPosition);
					    currentTimeString = TimeFormat.format(currentPosition);
				    } else {
					    progressBar.setProgress(0);
					    currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    int trackTime = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(trackTime != -1 ? TimeFormat.format(trackTime) : "0:00");
            	    if (audioService.isPlaying()) {
					    progressBar.postDelayed(progressUpdater, 1000);
				    }
	            } else {
		            progressBar.setProgress(0);
		        }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					    public void onProgressChanged(SeekBar seekBar, int progress,
						    boolean fromTouch) {
						    // Only user drags seek; progress set from code also lands here with
						    // fromTouch false and is ignored.
						    if (fromTouch && audioService != null) {
                                // User chose to change the position
                                if (isPlayingCurrentPlaylist()) {
    							    audioService.seekTo(progress);
                                }
							    setCurrentTimeText(TimeFormat.format(progress));
						    }
					    }

					    public void onStartTrackingTouch(SeekBar seekBar) {
					    }

					    public void onStopTrackingTouch(SeekBar seekBar) {
					    }
				    });
                updatePlayPauseButtons(audioService.isPlaying());
			} else {
                // Show default state
				progressBar.setEnabled(false);
			    progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Clear the title
			    setTrackTitle(getString(
					R.string.no_track));
            	stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
