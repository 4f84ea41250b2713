/*
 * Drives the Audio610996 screen through Robolectric and checks its list, playback, modes, sharing,
 * track info and sound setting. Here the test hands each started service its onStartCommand itself
 * in pump. pump records every start's action and short class name in started, and sets spun once
 * the refresh spinner has been seen. Tests open through open(intent, rows), which waits for the
 * row count and for playback; reopen destroys the screen, clears those records and opens again.
 * Context-menu entries are picked by their label, dialogs are found through ShadowDialog, and
 * permission requests are answered through ShadowActivity.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio610996 as the launcher opens it, its services started through Robolectric, MediaPlayer played
 * by ShadowMediaPlayer: the jobs of this screen and the rules they rest on. Its rows:
 * an asset, a url, the live stream and the entries of the media server stand-in's playlist.m3u.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio610996Test extends ScreenHarness<Audio610996> {
    /**
     * Row 1, "Song Three", has this url, and the row share text ends with it.
     */
    private static final String SONG3 = "http://localhost:" + MediaServer.PORT + "/music/song3.wav";
    /** The action and class of each service start. */
    private final List<String> started = new ArrayList<String>();
    /** Whether the refresh spinner has shown since it was last cleared. */
    private boolean spun;
    /**
     * Increased before each onStartCommand, so every start in a test gets a new id.
     */
    private int startId;

    public Audio610996Test() {
        super(Audio610996.class, 2);
    }

    /** The player and the tag reader key an asset as "asset". */
    @Before
    public void keyAssets() {
        // The transform ignores the descriptor and the offset, so every asset maps to the same key
        // "asset", and metadata registered under toDataSource("asset") applies to any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    /** The support library's LocalBroadcastManager outlives a test, so no receiver may stay registered. */
    @After
    public void closeAll() {
        closeScreen();
        // Services that pump started by hand are destroyed here too, so none carry over into the
        // next test.
        services.destroyAll();
    }

    /** Runs the main looper and the services' starts once. */
    @Override
    protected void pump() throws Exception {
        pump(() -> true);
    }

    /** Runs the main looper and hands each started service its start until done holds (20 s at most). */
    private void pump(Callable<Boolean> done) throws Exception {
        // Rounds are 10 ms apart and end when done returns true; after 20 seconds the assertion
        // below fails the test.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every queued service start before checking the condition.
            for (Intent i; (i = shadowOf(services.app).getNextStartedService()) != null; ) {
                if (String.valueOf(i.getAction()).endsWith(".action.START"))
                    continue; // a bindService
                started.add(i.getAction() + " " + i.getComponent().getShortClassName());
                // Loads the component's class to get the matching service from services, then
                // calls onStartCommand directly with flags 0 and the next start id.
                services.get(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
                        .onStartCommand(i, 0, ++startId);
            }
            // Idles again, so that what the starts posted, such as broadcasts, reaches the screen
            // before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Combined with or, so a spinner seen in any round stays recorded even after it has
            // collapsed.
            spun |= screen != null && spinning();
            if (done.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Opens the screen and waits until it shows its rows and the service plays. */
    private void open(Intent intent, final int rows) throws Exception {
        start(intent);
        // Waiting for playback as well as the rows means the service is ready for the assertions
        // that follow.
        pump(() -> adapter() != null && adapter().getItemCount() == rows && audio.isPlaying());
    }

    private void reopen(Intent intent) throws Exception {
        controller.pause().stop().destroy();
        // Cleared so that the assertions after a reopen see only the starts and spinner of the new
        // opening.
        started.clear();
        spun = false;
        open(intent, 6);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /** The text of a view in the screen, a dialog or a row; null when the view is not shown. */
    private String text(Object in, int id) {
        // A Dialog is searched from its window's decor view and a View from itself; anything else,
        // the screen included, falls to the screen's decor view.
        View root = in instanceof Dialog ? ((Dialog) in).getWindow().getDecorView()
                : in instanceof View ? (View) in : screen.getWindow().getDecorView();
        TextView view = root.findViewById(id);
        // GONE and INVISIBLE both count as not shown and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void click(int id, Callable<Boolean> done) throws Exception {
        view(id).performClick();
        pump(done);
    }

    private ColorFilter tint() {
        return ((ImageView) view(R.id.indicator_shuffle)).getColorFilter();
    }

    /** The options menu as the action bar holds it, prepared anew. */
    private Menu menu() {
        // Invalidating and idling makes onPrepareOptionsMenu run again, so the checked states
        // reflect the current modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return actionMenu().getMenu();
    }

    private boolean checked(int item) {
        return menu().findItem(item).isChecked();
    }

    private boolean spinning() {
        ActionMenuView bar = actionMenu();
        // Before the action bar has built its menu the bar is null, which counts as no spinner.
        return bar != null && bar.getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /** Long-presses a row and picks the entry of its context menu. */
    private void context(int row, int entry) {
        // The long press opens the context menu as a list dialog; the loop below picks the first
        // item whose label equals the entry's string.
        row(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; ; i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(entry))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
    }

    /** Waits for the track info dialog that follows the "getting track info" one. */
    private AlertDialog trackInfo(final Dialog waiting) throws Exception {
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        // Waits until a dialog other than the waiting one is the latest and is showing.
        pump(() -> ShadowDialog.getLatestDialog() != waiting && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track info dialog. Android prepares a managed dialog on each showDialog,
     * Robolectric only when it creates it, so the dialog is removed too.
     */
    private void closeTrackInfo() {
        // The positive button closes the info dialog.
        confirm(DialogInterface.BUTTON_POSITIVE);
        screen.removeDialog(Audio610996.DIALOG_TRACK_INFO);
    }

    /** Presses a button of the dialog on screen. */
    private void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int result) {
        // Reads the request the screen last made and checks that it is for storage before
        // answering it.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(services.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Delivers the answer straight to onRequestPermissionsResult with the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    // The screen: its list, playback and options menu

    @Test
    public void opensWithItsExpandedListAndLoadsTheSavedListNextTime() throws Exception {
        open(fromLauncher(), 6);
        // spun shows that the spinner appeared at some point during the expansion, and it must be
        // gone once opening ends.
        assertTrue("refresh spinner while expanding", spun);
        assertFalse(spinning());
        assertTrue(started.toString().contains("action.EXPAND"));
        assertEquals("DJ Radio", screen.getSupportActionBar().getTitle());
        // text2 of a row holds the description.
        assertEquals("A short tone in the app", text(((RecyclerView) view(R.id.recycler)).getChildAt(0), android.R.id.text2));
        // The asset, the url and the live stream come first, then the playlist entries, which
        // repeat Song Three and Live Radio.
        String[] titles = {"High Tone", "Song Three", "Live Radio", "Song One", "Song Three", "Live Radio"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], adapter().getItem(i).title);
        assertTrue(view(R.id.music_controls).isShown());

        reopen(fromLauncher());
        assertTrue(started.toString().contains("action.LOAD"));
        // Opening again starts a LOAD instead of an EXPAND, and the spinner never shows.
        assertFalse(started.toString().contains("action.EXPAND") || spun);
        assertEquals("Live Radio", adapter().getItem(5).title);
    }

    @Test
    public void playsTheTappedRowWithPausePlayNextPrevSeekAndStop() throws Exception {
        open(fromLauncher(), 6);
        ((RecyclerView) view(R.id.recycler)).getChildAt(1).performClick();
        pump(() -> audio.isPlaying() && "Song Three".equals(text(screen, R.id.track_title)));
        assertEquals("0:08", text(screen, R.id.time_total));
        // The seek bar's maximum is the duration in milliseconds: 8000 for "0:08".
        assertEquals(8000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        click(R.id.pause, () -> audio.isPaused());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Right after the pause the current time is INVISIBLE, and 500 ms later it is back: it
        // blinks while paused.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play, () -> audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.next, () -> audio.isPlaying() && "Live Radio".equals(text(screen, R.id.track_title)));
        click(R.id.prev, () -> audio.isPlaying() && "Song Three".equals(text(screen, R.id.track_title)));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly as a drag to 3000 ms would; the time then reads "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump(() -> "0:03".equals(text(screen, R.id.time_current)));
        assertEquals(3000, audio.getCurrentPosition(), 100);

        shadowOf(screen).clickMenuItem(R.id.stop);
        pump(() -> audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void modesCycleWithToastsShowInTheMenuAndSurviveReopening() throws Exception {
        open(fromLauncher(), 6);
        // Color filters are compared with equals: shuffle changes the tint, reopening restores the
        // shuffled tint, and turning shuffle off brings back the sequential one.
        ColorFilter sequential = tint();
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter shuffled = tint();
        assertNotEquals(sequential, shuffled);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        // The three clicks cycle repeat back to off; the menu item then sets all songs directly.
        for (String toast : new String[] {"Repeating the current song", "Repeating all songs", "Repeat is off"}) {
            view(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        reopen(fromLauncher());
        assertEquals(shuffled, tint());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(sequential, tint());
    }

    @Test
    public void refreshExpandsAgainGotoToastsAndUpReturnsToTheLauncher() throws Exception {
        open(fromLauncher(), 6);
        // Cleared so that only what the refresh causes is recorded.
        started.clear();
        spun = false;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Returns only after the spinner has shown and then collapsed, so the re-expansion has
        // finished.
        pump(() -> spun && !spinning());
        assertTrue(started.toString().contains("action.EXPAND"));
        assertEquals(6, adapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up starts the launcher with CLEAR_TOP and finishes this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoPlayTrackPlaysItAndTheNotificationDoesNotRestartIt() throws Exception {
        open(fromLauncher().putExtra("AutoPlayTrack", 1), 6);
        assertEquals("Song Three", audio.getCurrentItem().title);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        // Splitting the record string on the action gives two parts when it appears exactly once,
        // as in "[x audio.action.PLAY .AudioService]", so the auto-played track was started only
        // once.
        assertEquals(2, started.toString().split("audio.action.PLAY").length);

        Intent fromNotification = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(fromNotification.getBooleanExtra("fromNotification", false));
        reopen(fromNotification);
        // Reopening from the notification starts no PLAY, and the current index stays at 1.
        assertFalse(started.toString().contains("audio.action.PLAY"));
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Song Three", text(screen, R.id.track_title));
    }

    // The context menu: share, track info and ringtones

    @Test
    public void shareSendsTheRowsAndThePlayingTracksText() throws Exception {
        open(fromLauncher(), 6);
        context(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The row share ends with the track's url.
        assertEquals("Listening to Song Three " + SONG3, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        // The menu share names the playing track, row 0 here, without a url.
        assertEquals("Listening to High Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteTrackShowsTheirTags() throws Exception {
        // Tags are registered before opening, so they are in place when the lookup reads them;
        // "asset" matches the key set in keyAssets.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG3, new HashMap<String, String>()),
                METADATA_KEY_ARTIST, "Stand-in Band");
        open(fromLauncher(), 6);
        context(0, R.string.audio_context_menu_track_info);
        AlertDialog info = trackInfo(ShadowDialog.getLatestDialog());
        assertEquals("High Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // The asset has no status, so that field is hidden.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short tone in the app", text(info, R.id.description_text));
        closeTrackInfo();

        context(1, R.string.audio_context_menu_track_info);
        info = trackInfo(ShadowDialog.getLatestDialog());
        assertEquals("Song Three", text(info, R.id.title_text));
        assertEquals("Stand-in Band", text(info, R.id.artist_text));
        // Only an artist was registered for the remote track, so the album and year are hidden.
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
    }

    @Test
    public void anAssetLookupGoesOnAfterARotationThatComesBeforeTheList() throws Exception {
        open(fromLauncher(), 6);
        List<Runnable> held = new ArrayList<Runnable>();
        // Work sent to the AsyncTask executor is held in the list instead of running, so the
        // lookup can only go on after the rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            context(0, R.string.audio_context_menu_track_info);
            controller.recreate();
            screen = controller.get();
            // Android prepares the saved waiting dialog again; Robolectric leaves it to the test.
            screen.showDialog(Audio610996.DIALOG_GET_TRACK_INFO);
        } finally {
            // Put back in finally, so later tests run tasks normally even if this block fails.
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Running the held work lets the lookup finish; the info dialog it opens on the recreated
        // screen shows that it went on.
        held.forEach(Runnable::run);
        assertEquals("High Tone", text(trackInfo(ShadowDialog.getLatestDialog()), R.id.title_text));
    }

    /** In landscape, where the live stream's info is taller than the dialog and scrolls. */
    @Test
    @Config(qualifiers = "land")
    public void liveStreamShowsItsShoutcastStatusAndTheDialogSurvivesARotation() throws Exception {
        open(fromLauncher(), 6);
        context(2, R.string.audio_context_menu_track_info);
        AlertDialog info = trackInfo(ShadowDialog.getLatestDialog());
        String title = text(info, R.id.title_text);
        assertTrue(title, title.startsWith("Live Radio\n\nStand-in DJ - "));
        String status = text(info, R.id.shoutcast_text);
        // The listener counts vary and are matched with any digits; the maximum listeners and the
        // bitrate are fixed values.
        assertTrue(status, status.matches("Online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\n"
                + "Max listeners: 32\nBitrate: 64 kbps"));
        assertNull(text(info, R.id.artist_text));

        info.findViewById(R.id.scrollview).scrollTo(0, 40);
        assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
        controller.recreate();
        screen = controller.get();
        // Android shows a managed dialog again from the saved state; Robolectric leaves it to the test.
        screen.showDialog(Audio610996.DIALOG_TRACK_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(info, again);
        assertEquals(title, text(again, R.id.title_text));
        assertEquals(status, text(again, R.id.shoutcast_text));
        // The scroll offset of 40 is restored in the new dialog.
        assertEquals(40, again.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void cancellingStopsTheLookupAndAStreamWithoutStatusIsAskedOnce() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 picks a free port. Every request is counted in asked, held for 300 ms and
        // answered with a 404 that has no body (length -1).
        HttpServer statusless = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        statusless.createContext("/", exchange -> {
            asked.incrementAndGet();
            LockSupport.parkNanos(300000000L); // long enough to cancel first
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        statusless.start();
        try {
            // The saved list that the screen loads holds one such stream.
            String url = "http://localhost:" + statusless.getAddress().getPort() + "/stream";
            // A saved list is written with one track, so opening loads it and shows a single row.
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio610996.class.getName(),
                    "Audio610996/playlist_1052506_715513_610996");
            saved.tracks.add(new AudioItem("Quiet Radio", "No status here", url, AudioItem.TrackType.STREAM));
            new Playlist.PlaylistFileCache(saved.build()).save(services.app, "Audio610996_playlist.json");
            open(fromLauncher(), 1);

            context(0, R.string.audio_context_menu_track_info);
            final Dialog waiting = ShadowDialog.getLatestDialog();
            final TrackInfoTask task = screen.pendingTask;
            waiting.cancel();
            // Waits until the task is both cancelled and finished, so nothing from it can still
            // arrive.
            pump(() -> task.isCancelled() && task.getStatus() == AsyncTask.Status.FINISHED);
            // No info dialog followed the cancel: the waiting dialog is still the latest and it is
            // hidden.
            assertSame(waiting, ShadowDialog.getLatestDialog());
            assertFalse(waiting.isShowing());
            // A cancelled lookup doesn't mark the url as bad.
            assertNull(screen.lastBadHtml);

            // The first pass asks the server again (the second request in all), gets the 404 and
            // marks the url as bad; the second pass doesn't ask, so asked stays at 2 both times.
            for (int time = 0; time < 2; time++) {
                context(0, R.string.audio_context_menu_track_info);
                AlertDialog info = trackInfo(ShadowDialog.getLatestDialog());
                assertEquals("Quiet Radio", text(info, R.id.title_text));
                assertEquals("No status here", text(info, R.id.description_text));
                assertNull(text(info, R.id.shoutcast_text));
                assertEquals(url, screen.lastBadHtml);
                assertEquals(2, asked.get());
                closeTrackInfo();
            }
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            statusless.stop(0);
        }
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndTheStoragePermission() throws Exception {
        mountStorage();
        // MODE_ERRORED makes write settings refused, so the screen asks for it first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(fromLauncher(), 6);
        context(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        confirm(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowed before the result comes back, so the screen's check on that result passes and it
        // goes on to ask for storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(PackageManager.PERMISSION_GRANTED);
        pump(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        // The sound is copied into the public ringtones folder under the asset's file name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_high.wav").isFile());
    }

    @Test
    public void refusalsLeaveTheSoundsAndALiveStreamIsRefused() throws Exception {
        mountStorage();
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(fromLauncher(), 6);
        // Write settings: declined in the app, then not granted in the settings screen.
        context(1, R.string.audio_context_menu_notification_sound);
        // Declining in the app opens no settings screen.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        context(1, R.string.audio_context_menu_notification_sound);
        confirm(DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Returning cancelled from settings leaves storage unrequested.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Storage: after a denial the request explains itself first; denied again.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        context(0, R.string.audio_context_menu_alarm_sound);
        // With the rationale flag set, the explanation dialog comes first and nothing is requested
        // yet.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(screen.getString(R.string.file_save_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        confirm(DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_DENIED);

        // Storage is granted now, so refusing the live stream comes from the row's type and not
        // from the permission.
        shadowOf(services.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        context(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        pump();
        // No SetRingtone start is recorded, and no notification sound is set.
        assertFalse(started.toString().contains("SetRingtone"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
