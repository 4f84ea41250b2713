/*
 * Drives AudioService through Robolectric's ShadowMediaPlayer, together with the Playlist it plays
 * and the Audio610986 playlist manager that reloads a saved list. Service tests bind with the
 * START action, hand over a list built from the Audio610986 resource arrays, then start action
 * intents and idle the main looper so the player callbacks run. A receiver registered in setUp
 * records the service's state, text, track, position and error broadcasts and the manager's load
 * and save replies. take drains one kind at a time, so each assert sees only the broadcasts since
 * the previous drain. The advance and previous rules are checked on a Playlist alone, with no
 * service.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManagerTest.P;
import static com.alnotor.musikdjterbaruofflinefreedownload.PlaylistManagerTest.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * SCREEN is both the id given to the screen's list and the class name that the notification
     * must reopen.
     */
    private static final String M = PlaylistManagerTest.M, SCREEN = P + "Audio610986";
    /**
     * Passed to start when no TRACK_INDEX extra should be sent.
     */
    private static final int NONE = -2;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder receiver and drained by take; a fresh list for every test instance.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = CacheServices.recorder(received);

    @Before
    public void setUp() {
        // Every source is a 3 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The manager's replies use the Audio610986 PlaylistManager actions, and the service's use
        // the broadcast. ones.
        IntentFilter filter = new IntentFilter(P + "Audio610986.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(P + "Audio610986.PlaylistManager.broadcast.PLAYLIST_SAVED");
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Creates the service and binds it with the START action, as the screens bind it. */
    private ServiceController<AudioService> bind() {
        // onBind must return a ServiceBinder whose reference is this very service instance, which
        // assertSame checks.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, start).create();
        assertSame(service.get(), ((ServiceBinder<?>) service.get().onBind(start)).serviceReference.get());
        return service;
    }

    /** Starts the bound service with the action, as the screens do, and runs the main looper. */
    private void start(ServiceController<AudioService> service, String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (track != NONE) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        app.startService(intent);
        // Under Robolectric, startService only queues the intent; startCommand takes it off that
        // queue and delivers it to this controller's instance.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Runs what the player posted to the main looper, so the state broadcasts are sent before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the broadcasts of that name received so far, and gives their values of the extra. */
    private List<String> take(String name, String key) {
        List<String> values = new ArrayList<String>();
        // Iterates a copy so that matching intents can be removed from received. No extras gives
        // null, while a missing key gives the text "null" through String.valueOf.
        for (Intent intent : new ArrayList<Intent>(received)) {
            if (intent.getAction().equals(P + "broadcast." + name)) {
                values.add(intent.getExtras() != null ? String.valueOf(intent.getExtras().get(P + "extra." + key)) : null);
                received.remove(intent);
            }
        }
        return values;
    }

    private Playlist screenList() {
        // The arrays give three tracks, used by index throughout: an asset at 0, Song One streamed
        // at 1, and a live stream at 2.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio610986_track_files, R.array.Audio610986_track_titles,
                R.array.Audio610986_track_descriptions, R.array.Audio610986_track_types);
        builder.key = "Audio610986/key";
        builder.id = SCREEN;
        return builder.build();
    }

    @Test
    public void servicePlaysPausesSeeksAndSkipsTheHandedOverListAndReportsEachChange() {
        ServiceController<AudioService> service = bind();
        AudioService audio = service.get();
        Playlist list = screenList();
        audio.setPlaylist(list);

        // Track 0 plays first. After NEXT, both tracks have gone through Preparing then Playing,
        // so the drain finds two of each kind of broadcast.
        start(service, audio.getPlayAction(), 0);
        // an asset, played through its file descriptor
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertFalse(audio.isStreaming());
        start(service, audio.getNextAction(), NONE);
        assertEquals(Arrays.asList("Low Tone", "Song One"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), take("STATE_CHANGED", "STATE"));
        assertEquals(2, take("TRACK_CHANGED", "").size());
        assertTrue(audio.isPlaying() && audio.isStreaming());
        // The 3000 comes from the MediaInfo provider set in setUp.
        assertEquals(3000, audio.getDuration());
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals("Song One", shadowOf(notification).getContentTitle());
        // The notification's content intent must reopen the SCREEN class and mark the start as
        // fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        start(service, audio.getPauseAction(), NONE);
        // PLAY with track 1 after PAUSE resumes the same track, so the state goes from Paused to
        // Playing without a Preparing.
        start(service, audio.getPlayAction(), 1);
        // The POSITION_CHANGED broadcast carries the requested 1000, which the drain below reads
        // back as text.
        audio.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // playing on from the seek: a thread left by another test may move the clock a little
        assertEquals(1000, audio.getCurrentPosition(), 100);
        assertEquals(Arrays.asList("1000"), take("POSITION_CHANGED", "SEEK_POSITION"));
        // PREV from track 1 prepares track 0 again, which gives the Preparing and Playing at the
        // end of the expected states.
        start(service, audio.getPrevAction(), NONE);
        assertEquals(Arrays.asList("Paused", "Playing", "Preparing", "Playing"), take("STATE_CHANGED", "STATE"));

        // The finished asset advances to the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList("Low Tone", "Song One"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(audio.isPlaying());

        // STOP leaves the foreground, and the position reads -1 once stopped; the drained states
        // are those of the advance and then the stop.
        start(service, audio.getStopAction(), NONE);
        assertTrue(audio.isStopped() && shadowOf(audio).isForegroundStopped());
        assertEquals(-1, audio.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), take("STATE_CHANGED", "STATE"));
    }

    @Test
    public void theEndOfTheListStopsAndAnUnplayableTrackReportsAnError() {
        ServiceController<AudioService> service = bind();
        AudioService audio = service.get();
        audio.setPlaylist(screenList());
        start(service, audio.getPlayAction(), 2);
        // The live stream reports -1 as its duration, even though the provider gives every source
        // 3000 ms.
        assertEquals(-1, audio.getDuration());
        // The live stream is the last track, and repeat is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(audio.isStopped() && shadowOf(audio).isForegroundStopped());

        // Registers an IOException for the song1.wav source, so preparing track 1 fails and the
        // error names the track by title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(M + "music/song1.wav"), new IOException("unreachable"));
        start(service, audio.getPlayAction(), 1);
        assertEquals(Arrays.asList("Cannot play Song One"), take("ERROR", "ERROR_MESSAGE"));
        assertTrue(audio.isStopped());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAndThePlayOrder() {
        Playlist list = screenList();
        // On this list a manual advance lands on track 0, and previous from there stays at 0 while
        // repeat is off.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the last track with repeat off, a completed track does not advance, but a manual
        // advance wraps to 0.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK repeats the track only on completion; a manual advance still moves on, here
        // from 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous from 0 goes back to
        // 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // Shuffled, the tracks come once each in the new play order, which previous walks back.
        list.order = Playlist.PlaylistOrder.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffle();
        // Repeat is off, so previous stops at the first track of the shuffled order, and three
        // calls reach it from any of the three positions.
        for (int i = 0; i < 3; i++) {
            list.previous();
        }
        List<Integer> order = new ArrayList<Integer>(Arrays.asList(list.getCurrentIndex()));
        while (list.advance(Playlist.AdvanceReason.COMPLETED)) {
            order.add(list.getCurrentIndex());
        }
        // The set and the size together show that each index came exactly once. Previous from the
        // last then returns order.get(1), the middle of the play order, not the numeric neighbour.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(order));
        assertEquals(3, order.size());
        list.previous();
        assertEquals(order.get(1), Integer.valueOf(list.getCurrentIndex()));
    }

    @Test
    public void thePlayAfterDownloadIntentReloadsTheScreensListAndThenPlaysTheTrack() throws Exception {
        // The screen's list is made current and saved to Audio610986_playlist.json first, so the
        // reload below has a file to read.
        Audio610986_PlaylistManager.setCurrentPlaylist(screenList());
        app.startService(new Intent(P + "Audio610986.PlaylistManager.action.SAVE", null, app,
                Audio610986_PlaylistManager.class).putExtra(X + "FILENAME", "Audio610986_playlist.json"));
        PlaylistManagerTest.deliver(app, Audio610986_PlaylistManager.class);
        PlaylistManagerTest.await(received, "PLAYLIST_SAVED");
        ServiceController<AudioService> service = bind();

        // Built as the screen builds it for a download that plays when it is done.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio610986_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Song One")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2,
                        Audio610986_PlaylistManager.createLoadIntent(app, "Audio610986_playlist.json"), 0));
        // Sending the PendingIntent queues the PLAY start, which startCommand then delivers to the
        // bound instance.
        PendingIntent.getService(app, 1, play, 0).send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // The service has no list yet, so it shows the TITLE as a toast and waits, while
        // PLAYLIST_LOAD_INTENT asks the manager to load the file.
        assertNull(service.get().getPlaylist());
        assertEquals("Song One", ShadowToast.getTextOfLatestToast());

        // Once the manager answers PLAYLIST_LOADED and the looper runs, the service holds the
        // SCREEN list at TRACK_INDEX 1 and is playing.
        PlaylistManagerTest.deliver(app, Audio610986_PlaylistManager.class);
        PlaylistManagerTest.await(received, "PLAYLIST_LOADED");
        shadowOf(Looper.getMainLooper()).idle();
        AudioService audio = service.get();
        assertEquals(SCREEN, audio.getPlaylist().id);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
    }
}
