/*
 * Drives the Audio610988 screen through Robolectric the way a user would, then checks the results.
 * Each test opens the screen with open (start, then ready) and acts on its rows, music controls,
 * options menu or row context menus. It then asserts on views, toasts, started intents and the
 * bound AudioService held in audio. Any step that reaches a service is followed by pump or
 * services.await before its asserts, because started services and main-looper work only move
 * forward there. The titles and indices asserted below depend on the six-row order of the expanded
 * playlist, in which rows 2 and 5 are both Live Radio.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio610988 as the launcher opens it: its playlist manager expands the "playlist" entry of its
 * tracks (an asset, a url, the live stream and the stand-in's playlist.m3u) into six rows.
 * AudioService and AudioCacheService are bound and started through Robolectric, and MediaPlayer
 * is played by ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio610988Test extends ScreenHarness<Audio610988> {
    /**
     * Row 1, "Song Two", has this url. The share text and the remote metadata key are compared
     * against this exact string, so it must match what the playlist holds.
     */
    private static final String SONG2 = "http://localhost:" + MediaServer.PORT + "/music/song2.wav";
    /**
     * Appending PLAYLIST_LOADED or PLAYLIST_EXPANDED gives the broadcast actions that the first
     * test listens for.
     */
    private static final String MANAGER = CacheServices.P + "Audio610988.PlaylistManager.broadcast.";

    public Audio610988Test() {
        super(Audio610988.class, 1);
    }

    /** Started before each test too: a parallel run that served the port may have ended since. */
    @Before
    public void restartServer() throws Exception {
        startServer();
    }

    /** Its receivers stay registered with the process-wide LocalBroadcastManager until onStop. */
    @After
    public void closeAll() {
        closeScreen();
    }

    /** Opens the screen with this intent and waits until its six rows show without the spinner. */
    private void open(Intent intent) throws Exception {
        start(intent);
        ready();
    }

    private void ready() throws Exception {
        // All three conditions must hold, and the spinner condition matters most. After a refresh
        // the adapter still holds the old six rows, so waiting on the count alone would return
        // before the new expansion finishes.
        services.await(() -> adapter() != null && adapter().getItemCount() == 6 && !refresh().isActionViewExpanded());
    }

    /** Hands each started service its start, then delivers what they broadcast. */
    @Override
    protected void pump() throws Exception {
        // The condition is always true, so the wait ends at its first check. Idling the main
        // looper afterwards runs whatever the services posted to it.
        services.await(() -> true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The refresh item of the options menu in the action bar. */
    private MenuItem refresh() {
        return actionMenu().getMenu().findItem(R.id.refresh);
    }

    // The screen: its list, playback and options menu

    @Test
    public void opensExpandingThePlaylistUnderTheSpinnerAndLoadsTheSavedListNextTime() throws Exception {
        // Uses start without ready, so the spinner can be seen while the playlist expands; open
        // would wait until it had collapsed again.
        start(fromLauncher());
        services.await(() -> refresh().isActionViewExpanded());
        ready();
        assertEquals("DJ Remix", screen.getSupportActionBar().getTitle());
        // text1 of a row holds the track title.
        assertEquals("Mid Tone", ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Song One", adapter().getItem(3).title);
        assertEquals("Live Radio", adapter().getItem(5).title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
        // Playback begins on opening without any row being tapped, which is why the title shows
        // the first row.
        services.await(() -> audio.isPlaying());
        assertEquals("Mid Tone", text(R.id.track_title));

        // The next start takes the saved list instead of expanding again.
        controller.pause().stop().destroy();
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
        // IntentFilter.match rejects an intent carrying a category the filter doesn't list, so
        // CATEGORY_DEFAULT is added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        open(fromLauncher());
        // Exactly one reply, and it is LOADED: the second opening reads the saved list and doesn't
        // expand it again.
        assertEquals(Collections.singletonList(MANAGER + "PLAYLIST_LOADED"), replies);
        assertEquals("Song Three", adapter().getItem(4).title);
    }

    @Test
    public void playFollowsTheRowsAndTheControls() throws Exception {
        open(fromLauncher());
        row(1).performClick();
        services.await(() -> audio.isPlaying() && "Song Two".equals(text(R.id.track_title)));
        // The total shows as m:ss, so an 8-second track shows "0:08".
        assertEquals("0:08", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advancing 2100 ms instead of exactly 2000 gives the update due at the two-second mark
        // time to run, so the current time reads "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current-time view blinks. Comparing against its state before the 500 ms
        // wait makes the check hold whichever phase it started in.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next moves from row 1 to row 2, the live stream, and prev returns to row 1.
        click(R.id.next);
        assertEquals("Live Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song Two", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 5000 ms would; pump then
        // lets the seek reach the service, and the 100 ms tolerance allows for playback moving on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        pump();
        assertEquals(5000, audio.getCurrentPosition(), 100);
        assertEquals("0:05", text(R.id.time_current));

        // Stopping resets the current time to "0:00" and brings back the play button.
        clickMenu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void modesCycleWithAToastAndSurviveReopening() throws Exception {
        open(fromLauncher());
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The tint is read before any mode changes, as the sequential reference for later
        // comparisons.
        Object sequentialTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        // Three clicks on repeat go from off to the current song, then to all songs, then back to
        // off, and each click shows its toast.
        for (String toast : new String[] { "Repeating the current song", "Repeating all songs", "Repeat is off" }) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        clickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        open(fromLauncher());
        Menu menu = actionMenu().getMenu();
        // Called by hand so the checked states are worked out from the modes restored at
        // reopening.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
    }

    @Test
    public void refreshExpandsAgainGotoToastsAndUpReturnsToTheLauncher() throws Exception {
        open(fromLauncher());
        // The second Live Radio row plays; the refreshed list keeps that row, not the first copy.
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        row(5).performClick();
        services.await(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 5);
        // Held to show that refresh puts a new Playlist in place rather than changing this one.
        Playlist before = Audio610988_PlaylistManager.getLoadedPlaylist();
        clickMenu(R.id.refresh);
        assertTrue(refresh().isActionViewExpanded());
        ready();
        assertNotEquals(before, Audio610988_PlaylistManager.getLoadedPlaylist());
        // The current index stays 5, on the second Live Radio copy, not on the first copy at index
        // 2.
        assertEquals(5, audio.getPlaylist().getCurrentIndex());
        assertTrue(row(5).isActivated());

        clickMenu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        clickMenu(android.R.id.home);
        // Up starts MainActivity and finishes this screen.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoPlayTrackPlaysItAndTheNotificationDoesNotRestart() throws Exception {
        // AutoPlayTrack 1 picks row 1, Song Two, instead of the first row.
        open(fromLauncher().putExtra("AutoPlayTrack", 1));
        services.await(() -> audio.isPlaying());
        assertEquals("Song Two", audio.getTitle());
        // Coming back binds the cache again, and its sync marks the row being streamed.
        controller.pause().stop().restart().resume();
        AudioCacheApi cache = services.bind();
        services.await(() -> cache.getCacheItem(SONG2).state == CacheItem.CacheState.STREAMING);
        // Three seconds of main-looper time advance playback, so the reopened screen must show a
        // position of at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.pause().stop().destroy();

        // Reopens with the intent saved in the foreground notification's contentIntent, as a tap
        // on the notification would.
        open(shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent());
        assertTrue(screen.getIntent().getBooleanExtra("fromNotification", false));
        assertEquals("Song Two", text(R.id.track_title));
        // A position of at least 3000 shows that playback carried on instead of starting again
        // from 0.
        assertTrue(audio.getCurrentPosition() >= 3000);
    }

    // The context menu: share, track info and ringtones

    @Test
    public void shareSendsTheTrackAndThePlayingTrack() throws Exception {
        open(fromLauncher());
        // The row share adds the track's url after its title.
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song Two " + SONG2, share.getStringExtra(Intent.EXTRA_TEXT));

        services.await(() -> audio.isPlaying());
        // The menu share names the playing track, row 0 here, with no url.
        clickMenu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Mid Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Waits for the track info dialog and returns its view's text of this id, or null if hidden. */
    private String info(int id) throws Exception {
        // Waits until the screen reports the info dialog and its content has been inflated;
        // title_text is checked because it exists once the view is in place.
        services.await(() -> screen.showingTrackInfo && showingDialog() != null && showingDialog().findViewById(R.id.title_text) != null);
        View view = showingDialog().findViewById(id);
        // Hidden fields return null, so tests can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetAUrlAndTheLiveStreamSurvivesARotation() throws Exception {
        open(fromLauncher());
        // Robolectric names an asset's file descriptor by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("tone_mid.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mid Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
        // The remote track is keyed by its url with an empty header map; the lookup has to build
        // the same pair for the album tag to be found.
        DataSource remote = DataSource.toDataSource(SONG2, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Two Album");

        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Mid Tone", info(R.id.title_text));
        assertEquals("Mid Artist", info(R.id.artist_text));
        // No album tag was registered for the asset, so that field is hidden.
        assertNull(info(R.id.album_text));
        assertEquals("2002", info(R.id.year_text));
        assertEquals("A short tone in the app", info(R.id.description_text));
        closeInfo();
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("Two Album", info(R.id.album_text));
        assertNull(info(R.id.artist_text));
        closeInfo();

        choose(2, R.string.audio_context_menu_track_info);
        // For the live stream, the title is followed by text taken from the stream's status.
        assertTrue(info(R.id.title_text).startsWith("Live Radio\n\nStand-in DJ - "));
        String status = info(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online\nListeners: "));
        assertTrue(status, status.endsWith("Max listeners: 32\nBitrate: 64 kbps"));
        closeInfo();

        // With a long description the dialog scrolls, and the scroll survives a rotation.
        adapter().getItem(2).description = new String(new char[100]).replace("\0", "On the air all night. ");
        choose(2, R.string.audio_context_menu_track_info);
        info(R.id.title_text);
        Dialog before = showingDialog();
        View scroll = before.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());
        controller.recreate();
        // recreate builds a new activity, so the field must point at it before any more lookups.
        screen = controller.get();
        // Android shows a managed dialog again from the saved state; Robolectric leaves it to the test.
        screen.showDialog(2);
        shadowOf(Looper.getMainLooper()).idle();
        // A different dialog instance shows that the content and scroll were restored, not kept
        // alive.
        assertNotSame(before, showingDialog());
        assertTrue(info(R.id.title_text).startsWith("Live Radio\n\nStand-in DJ - "));
        assertTrue(info(R.id.description_text).startsWith("On the air"));
        assertEquals(120, showingDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void cancellingTheLookupStopsItAndAnUnreadableStreamIsNotAskedAgain() throws Exception {
        open(fromLauncher());
        // A stream whose status page never answers, and then cannot be reached.
        String bad;
        // Port 0 takes any free port. The socket is never accepted from, so the status request
        // hangs until cancelled, and once the socket is closed the port refuses connections.
        try (ServerSocket silent = new ServerSocket(0)) {
            bad = "http://localhost:" + silent.getLocalPort() + "/stream";
            adapter().getItem(2).uri = bad;
            choose(2, R.string.audio_context_menu_track_info);
            // The task is captured before the cancel, because the screen may drop its reference.
            TrackInfoTask task = screen.pendingTask;
            showingDialog().cancel();
            pump();
            assertTrue(task.isCancelled());
            assertNull(screen.pendingTrackItem);
        }
        pump();
        assertFalse(screen.showingTrackInfo);
        // A cancelled lookup doesn't mark the url as bad.
        assertNull(screen.lastBadHtml);

        // This time the connection is refused: the description falls back to the track's own, the
        // status is hidden, and the url is recorded as bad.
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals("Live Radio", info(R.id.title_text));
        assertEquals("The live stream", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals(bad, screen.lastBadHtml);
        closeInfo();
        choose(2, R.string.audio_context_menu_track_info);
        // With the url recorded as bad, a further lookup starts no task and shows the dialog
        // straight away.
        assertNull(screen.pendingTask);
        assertEquals("Live Radio", info(R.id.title_text));
    }

    /** Answers the storage permission request as the system's permission screen does. */
    private void answerPermission(int result) throws Exception {
        // requestPermissions arrives as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS, so the request is read from there.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertArrayEquals(storage, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The permission is granted only on success, so later permission checks agree with the
        // result sent back.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(services.app).grantPermissions(storage);
        // The reply carries the names and results arrays in the extras that requestPermissions
        // results are read from.
        shadowOf(screen).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        pump();
    }

    /**
     * Takes the next activity started for result and checks that it is the write-settings screen.
     */
    private Intent settingsStep() {
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    @Test
    public void aSoundGoesThroughWriteSettingsAndTheStoragePermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a MediaStore provider so that adding the sound to the media store works under
        // Robolectric.
        Robolectric.setupContentProvider(TrackInfoTest.LegacyMediaProvider.class, MediaStore.AUTHORITY);
        open(fromLauncher());
        allowWriteSettings(false);
        // Refusing write settings sets nothing, nor does denying storage.
        choose(0, R.string.audio_context_menu_notification_sound);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Returning cancelled from the settings screen leaves write settings refused, so no
        // storage permission is asked for.
        shadowOf(screen).receiveResult(settingsStep(), android.app.Activity.RESULT_CANCELED, null);
        pump();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        choose(0, R.string.audio_context_menu_notification_sound);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Allowed before the result comes back, so the check the screen makes on that result
        // passes.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settingsStep(), android.app.Activity.RESULT_OK, null);
        pump();
        answerPermission(PackageManager.PERMISSION_DENIED);
        // After the denial, no service is started to set the sound.
        assertNull(shadowOf(services.app).getNextStartedService());

        // After a denial the request explains itself first; Cancel there asks nothing.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        choose(0, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Nothing is set before storage is granted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        services.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void ringtoneAndAlarmWithThePermissionsGivenAndALiveStreamRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(TrackInfoTest.LegacyMediaProvider.class, MediaStore.AUTHORITY);
        // Both permissions are given up front, so the two requests below go straight through with
        // no dialogs.
        allowWriteSettings(true);
        shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(fromLauncher());
        choose(0, R.string.audio_context_menu_ringtone);
        choose(0, R.string.audio_context_menu_alarm_sound);
        services.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null
                && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

        // Row 2 is the live stream; it is refused with a toast and no service is started.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(services.app).getNextStartedService());
    }
}
