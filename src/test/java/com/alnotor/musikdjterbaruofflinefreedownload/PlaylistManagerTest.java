/*
 * Tests the three screens' playlist manager services through Robolectric. Each step queues a start
 * with app.startService, deliver hands it to a newly built manager, and await waits for the reply
 * broadcast so its extras can be checked. The test also checks the STATUS shared preference and
 * the list the manager holds, reached through static setters and getters. The receiver registered
 * before each test records every manager reply of the three screens into received. await removes
 * each reply it returns, so a test can finish by asserting that nothing else came. Expansion needs
 * something listening on MediaServer.PORT: either the media server or a socket the test holds to
 * control timing.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.alnotor.musikdjterbaruofflinefreedownload.";
    static final String X = P + "PlaylistManager.extra.";
    /**
     * The base URL of the media server, which the expected track URIs start with.
     */
    static final String M = "http://localhost:" + MediaServer.PORT + "/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = CacheServices.recorder(received);

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // 3 screens × 5 reply names = 15 actions, for example P +
        // "Audio610988.PlaylistManager.broadcast.ERROR".
        for (String screen : new String[] {"Audio610986", "Audio610988", "Audio610996"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // The default category is listed so that replies carrying it still pass the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Unregistered so this test's list does not keep recording broadcasts sent after it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Creates the service that the app started last and hands it the intent, as Android would. */
    static <T extends Service> ServiceController<T> deliver(Application app, Class<T> service) {
        // Pops the oldest queued start. The assertion catches a start meant for another service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Every call builds a new instance that gets start id 1. Anything a later step reads must
        // therefore come from broadcasts, preferences, files or the static getters.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Waits, within a bound, for a broadcast whose action ends with the name; the main looper delivers it. */
    static Intent await(List<Intent> received, String name) throws InterruptedException {
        // At most 300 rounds with 50 ms sleeps, about 15 s. Each round first idles the main looper
        // so that LocalBroadcastManager delivers into received.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Matching on the suffix fits every screen's action. With several matches, the
                // oldest is taken.
                if (intent.getAction().endsWith("." + name)) {
                    // Removing inside the for-each is fine only because the method returns at
                    // once. A removed reply cannot satisfy a later await.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " among " + received);
    }

    static List<String> describe(Playlist list) {
        List<String> tracks = new ArrayList<String>();
        for (AudioItem item : list.tracks) {
            // Joins four fields with "/", for example "Plain/STREAM/" + M + "music/song2.wav/b".
            tracks.add(item.title + "/" + item.source + "/" + item.uri + "/" + item.description);
        }
        return tracks;
    }

    /** The EXPAND request that the screen sends, with its four arrays. */
    private Intent expandIntent(String screen, Class<?> manager, boolean save) {
        // The intent names the manager class explicitly, so deliver can check the start it pops.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action.EXPAND", null, app, manager)
                .putExtra(X + "FILENAME", screen + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", save);
        // Each pair is an extra key and an array-name part. For Audio610986, FILES_RES_ID carries
        // the id of the array Audio610986_track_files, looked up by name; getIdentifier gives 0
        // when no such array exists.
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
        for (String[] array : arrays) {
            intent.putExtra(X + array[0] + "_RES_ID",
                    app.getResources().getIdentifier(screen + "_track_" + array[1], "array", app.getPackageName()));
        }
        return intent;
    }

    /**
     * Puts one manager through EXPAND with save, then LOAD, then SAVE. setter and getter reach the
     * manager's static current list, and uris are the expected track URIs after expansion, in
     * order.
     */
    private <T extends Service> void expandSaveAndLoad(Class<T> manager, String screen, Consumer<Playlist> setter,
            Supplier<Playlist> getter, String... uris) throws Exception {
        String prefix = P + screen + ".PlaylistManager.", file = screen + "_playlist.json";
        // The screen seeds its manager with an empty list, then asks it to expand and save.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        // The key comes back as the loaded list's name, which is checked after LOAD.
        seed.key = screen + "/key";
        seed.id = P + screen;
        Playlist seeded = seed.build();
        setter.accept(seeded);
        // The playback service holds the list that is expanded.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(seeded);
        // With SAVE_AFTER_EXPANDING set, a single start must answer both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED.
        app.startService(expandIntent(screen, manager, true));
        deliver(app, manager);
        // await searches the whole list, so these two replies may arrive in either order.
        assertEquals(P + screen, await(received, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(file, await(received, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        Playlist expanded = getter.get();
        // The manager's expanded list must be the very object the playback service plays, not an
        // equal copy.
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();
        List<String> found = new ArrayList<String>();
        for (AudioItem item : expanded.tracks) {
            found.add(item.uri);
        }
        assertEquals(Arrays.asList(uris), found);
        // STATUS is read from the preferences file named after the screen's manager.
        assertEquals("SAVED", app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));

        // LOAD reads the file back; it is younger than a day, so it is fresh.
        setter.accept(null);
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        deliver(app, manager);
        assertEquals(P + screen, await(received, "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = getter.get();
        assertEquals(describe(expanded), describe(loaded));
        assertEquals(screen + "/key", loaded.name);
        assertEquals("FRESH", app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));

        // SAVE writes the list set with the manager's setter.
        loaded.tracks.remove(0);
        setter.accept(loaded);
        app.startService(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(X + "FILENAME", file));
        deliver(app, manager);
        await(received, "PLAYLIST_SAVED");
        // Reads the file directly, without a manager, to compare it with what was set.
        Playlist.PlaylistFileCache cache = new Playlist.PlaylistFileCache();
        cache.load(app, file);
        assertEquals(describe(loaded), describe(cache.createPlaylist(app)));
    }

    @Test
    public void eachManagerExpandsTheScreensArraysSavesAndLoadsTheList() throws Exception {
        // The port is fixed, so the finally block must stop the server for later tests to bind it.
        MediaServer server = MediaServer.start(MediaServer.PORT);
        try {
            expandSaveAndLoad(Audio610986_PlaylistManager.class, "Audio610986", Audio610986_PlaylistManager::setCurrentPlaylist,
                    Audio610986_PlaylistManager::getCurrentPlaylist, "tone_low.wav", M + "music/song1.wav", M + "stream");
            // The "playlist" entry becomes the three tracks of the stand-in's .m3u.
            expandSaveAndLoad(Audio610988_PlaylistManager.class, "Audio610988", Audio610988_PlaylistManager::setLoadedPlaylist,
                    Audio610988_PlaylistManager::getLoadedPlaylist, "tone_mid.wav", M + "music/song2.wav", M + "stream",
                    M + "music/song1.wav", M + "music/song3.wav", M + "stream");
            // Audio610996 ends with the same three tracks from the expanded playlist entry as
            // Audio610988.
            expandSaveAndLoad(Audio610996_PlaylistManager.class, "Audio610996", Audio610996_PlaylistManager::setLastLoadedPlaylist,
                    Audio610996_PlaylistManager::getLastLoadedPlaylist, "tone_high.wav", M + "music/song3.wav",
                    M + "stream", M + "music/song1.wav", M + "music/song3.wav", M + "stream");
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = P + "Audio610988";
        // The seeded list has an id and no tracks. The test later checks that both survive the
        // cancel unchanged.
        Audio610988_PlaylistManager.setLoadedPlaylist(seed.build());
        ServiceController<Audio610988_PlaylistManager> manager;
        // A server that holds the .m3u back until the CANCEL has been handled.
        try (ServerSocket held = new ServerSocket()) {
            // Reuse lets the port be bound right after an earlier server on it has closed.
            held.setReuseAddress(true);
            held.bind(new InetSocketAddress("localhost", MediaServer.PORT));
            // accept gives up after 10 s instead of hanging if the manager never asks for the
            // .m3u.
            held.setSoTimeout(10000);
            // Save is off, so the only reply expected is the ERROR for the cancel.
            app.startService(expandIntent("Audio610988", Audio610988_PlaylistManager.class, false));
            // The controller is kept so that CANCEL reaches this same running instance.
            manager = deliver(app, Audio610988_PlaylistManager.class);
            // accept returns once the manager is fetching the .m3u, so the expansion is under way
            // when CANCEL is sent.
            try (Socket client = held.accept()) {
                app.startService(new Intent(P + "Audio610988.PlaylistManager.action.CANCEL", null, app,
                        Audio610988_PlaylistManager.class));
                // Hands CANCEL to the running instance as start id 2 while its expansion waits on
                // the socket.
                manager.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
                // The answer comes only after the cancel. The track it names must not reach the
                // list, which stays at size 0.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\nmusic/song1.wav\n".getBytes("UTF-8"));
            }
        }
        // The ERROR reply and the stored status must both say CANCELLED_EXPANDING.
        assertEquals("CANCELLED_EXPANDING", await(received, "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio610988_PlaylistManager.readStatus(app));
        // The cancelled expansion leaves the seeded list in place: same id, no tracks.
        assertEquals(seed.id, Audio610988_PlaylistManager.getLoadedPlaylist().id);
        assertEquals(0, Audio610988_PlaylistManager.getLoadedPlaylist().size());
    }

    /**
     * Sends CANCEL, EXPAND and SAVE, in that order, to one instance, with nothing running when the
     * CANCEL comes.
     */
    private <T extends Service> void cancelThenExpand(Class<T> manager, String screen, Consumer<Playlist> setter)
            throws Exception {
        String prefix = P + screen + ".PlaylistManager.";
        setter.accept(new Playlist.PlaylistExpander(P + screen, "key").build());
        ServiceController<T> service = Robolectric.buildService(manager,
                new Intent(prefix + "action.CANCEL", null, app, manager)).create().startCommand(0, 1);
        // The same controller delivers EXPAND as start 2 to the instance that already took the
        // CANCEL.
        service.withIntent(expandIntent(screen, manager, false)).startCommand(0, 2);
        // A save queued behind the expansion answers once the expansion has been handled.
        service.withIntent(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(X + "FILENAME", "after.json"))
                .startCommand(0, 3);
        // Exactly one PLAYLIST_SAVED and one ERROR are taken, and the empty check then rules out
        // any PLAYLIST_EXPANDED or second reply.
        await(received, "PLAYLIST_SAVED");
        assertEquals("CANCELLED_EXPANDING", await(received, "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(new ArrayList<Intent>(), received);
    }

    @Test
    public void aCancelBeforeTheExpansionEndsItWithOneCancelledError() throws Exception {
        // The three screens share received, which each call leaves empty.
        cancelThenExpand(Audio610986_PlaylistManager.class, "Audio610986", Audio610986_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio610988_PlaylistManager.class, "Audio610988", Audio610988_PlaylistManager::setLoadedPlaylist);
        cancelThenExpand(Audio610996_PlaylistManager.class, "Audio610996", Audio610996_PlaylistManager::setLastLoadedPlaylist);
    }

    @Test
    public void loadReportsAStaleAMissingAndAnUnreadableFileAsNotLoaded() throws Exception {
        // A real list from Audio610996's resources, so old.json holds valid JSON apart from its
        // age.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio610996_track_files, R.array.Audio610996_track_titles,
                R.array.Audio610996_track_descriptions, R.array.Audio610996_track_types);
        new Playlist.PlaylistFileCache(builder.build()).save(app, "old.json");
        // The "\A" delimiter makes the whole file one token.
        String json = new Scanner(app.openFileInput("old.json"), "UTF-8").useDelimiter("\\A").next();
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // saved two days ago
            out.write(json.replaceFirst("\"timestamp\":\\d+",
                    "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)).getBytes("UTF-8"));
        }
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Cut off after the key, so it cannot be parsed.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        // Each file paired with the status its LOAD must report. none.json is never written.
        String[][] cases = {{"old.json", "STALE"}, {"none.json", "NOT_FOUND"}, {"bad.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            app.startService(new Intent(P + "Audio610996.PlaylistManager.action.LOAD", null, app,
                    Audio610996_PlaylistManager.class).putExtra(X + "FILENAME", c[0]));
            deliver(app, Audio610996_PlaylistManager.class);
            // The same status must be in the broadcast and in what readStatus returns.
            assertEquals(c[1], await(received, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
            // valueOf ties each expected string to a PlaylistStatus constant.
            assertEquals(PlaylistStatus.valueOf(c[1]), Audio610996_PlaylistManager.readStatus(app));
        }
        for (Class<? extends Service> manager : Arrays.asList(Audio610986_PlaylistManager.class, Audio610988_PlaylistManager.class)) {
            // getSimpleName "Audio610986_PlaylistManager" becomes "Audio610986.PlaylistManager",
            // so the action is P + "Audio610986.PlaylistManager.action.LOAD".
            app.startService(new Intent(P + manager.getSimpleName().replace('_', '.') + ".action.LOAD", null, app, manager)
                    .putExtra(X + "FILENAME", "bad.json"));
            deliver(app, manager);
            assertEquals("ERROR_LOADING", await(received, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void anM3uIsReadWithAndWithoutExtinfAndAnUnreachableListIsSkipped() throws Exception {
        MediaServer server = MediaServer.start(MediaServer.PORT);
        try {
            // Four parallel arrays: URLs, titles, descriptions and types. Each "playlist" entry is
            // fetched and replaced by its tracks, which keep the entry's description.
            Playlist list = new Playlist.PlaylistExpander("id", "key").addTracks(
                    new String[] {M + "playlist.m3u", M + "plain.m3u", M + "missing.m3u"},
                    new String[] {"With", "Plain", "Gone"}, new String[] {"a", "b", "c"},
                    new String[] {"playlist", "playlist", "playlist"}).build();
            // #EXTINF names the next url, and its duration -1 marks a stream; without it, urls are streams.
            assertEquals(Arrays.asList("Song One/URL/" + M + "music/song1.wav/a", "Song Three/URL/" + M + "music/song3.wav/a",
                    "Live Radio/STREAM/" + M + "stream/a", "Plain/STREAM/" + M + "music/song2.wav/b",
                    "Plain/STREAM/" + M + "stream/b"), describe(list));
            // An expansion that yields no track builds no list.
            assertNull(new Playlist.PlaylistExpander("id", "key").addTracks(new String[] {M + "missing.m3u"},
                    new String[] {"Gone"}, new String[] {"c"}, new String[] {"playlist"}).build());
        } finally {
            // Stopped in finally so the port is free even when an assertion fails.
            server.stop();
        }
    }
}
