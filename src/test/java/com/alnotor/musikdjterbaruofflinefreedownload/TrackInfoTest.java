/*
 * Drives the app's status and tag lookups and its ringtone service under Robolectric, and checks
 * what reaches their listeners. Every callback goes through hear(), which records it in order and
 * notes whether it ran on the main looper. await() idles that looper until enough calls have
 * arrived, so that results the tasks post there get to run. Status lookups run against the shared
 * MediaServer, started once for the class, or against a pageServer that answers every path with a
 * fixed body. Tag lookups read metadata registered on ShadowMediaMetadataRetriever, and the
 * ringtone test swaps in LegacyMediaProvider to see the rows the service writes.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import mediaserver.MediaServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info lookups (TrackResolveTask, AssetMetadataTask, RemoteMetadataTask) and
 * SetRingtoneService, against the media server stand-in or a page server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Address of the shared MediaServer; the track urls and the live stream url below are built on
     * it.
     */
    private static final String BASE = "http://localhost:" + MediaServer.PORT;
    /**
     * Prefix of the service's action and extra names; the ringtone test completes it with
     * RINGTONE_SET, ERROR, AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE.
     */
    private static final String P = "com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.";
    /**
     * Started once for the class; if the port is already served, start() gives back a server whose
     * stop() does nothing, and the other server answers instead.
     */
    private static MediaServer server;

    /** What the listeners heard, in order; "main" is false if any call came off the main thread. */
    private final List<Object> heard = new ArrayList<Object>();
    private boolean main = true;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MediaServer.start(MediaServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Passes each outcome of a status lookup to hear(): the ShoutcastInfo itself, or the url and
     * error code joined by one space, the form the failure asserts compare against.
     */
    private final ResultListener resolveListener = new ResultListener() {
        @Override
        public void onResolved(ShoutcastInfo info) {
            hear(info);
        }

        @Override
        public void onFailed(String url, int code) {
            hear(url + " " + code);
        }
    };

    /**
     * Hears the tags of either metadata task; a null details object stands for tags that could not
     * be read.
     */
    private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
        @Override
        public void onTrackDetails(TrackDetails details) {
            hear(details);
        }
    };

    private void hear(Object o) {
        // Uses &= so that a single call off the main looper keeps main false for the rest of the
        // test.
        main &= Looper.myLooper() == Looper.getMainLooper();
        heard.add(o);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 2000 rounds of idle plus a 10 ms sleep; idling runs whatever the tasks posted to
        // the main looper, and the sleep gives their background threads time to finish.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition met in the last round passes and one
        // never met fails with "timed out".
        assertTrue("timed out", done.call());
    }

    private void awaitHeard(final int count) throws Exception {
        await(() -> heard.size() >= count);
    }

    /** A server on a free port that answers every path with the body, or 404 for a null body. */
    private static HttpServer pageServer(final String body) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort();
        // a backlog of 0 takes the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            if (body == null) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        http.start();
        return http;
    }

    /**
     * Clears earlier calls, starts one lookup and waits for its first call; the result is the last
     * thing heard, which the failure cases expect to be the empty status that follows onFailed.
     */
    private ShoutcastInfo resolve(String streamUrl) throws Exception {
        heard.clear();
        new TrackResolveTask(resolveListener).execute(new String[] { streamUrl });
        awaitHeard(1);
        return (ShoutcastInfo) heard.get(heard.size() - 1);
    }

    @Test
    public void liveStreamStatusComesFromItsSevenHtml() throws Exception {
        // One listener on the live stream, then the status of that stream.
        HttpURLConnection listener = (HttpURLConnection) new URL(BASE + "/stream").openConnection();
        // Reading audio proves the server has counted this client, since it adds the listener
        // before sending the response headers, so the status below sees at least one listener.
        InputStream audio = listener.getInputStream();
        assertTrue(audio.read(new byte[100]) > 0);
        try {
            ShoutcastInfo info = resolve(BASE + "/stream");
            assertEquals(1, heard.size());
            assertTrue(main);
            assertEquals(1, info.status);
            assertTrue(info.currentListeners >= 1 && info.peakListeners >= 1 && info.uniqueListeners >= 1);
            // 32 is the server's MAX_LISTENERS, and 64 its 8000 bytes a second times 8 bits over
            // 1000.
            assertEquals(32, info.maxListeners);
            assertEquals(64, info.bitrate);
            // The live title rotates through the server's songs every 30 s, so only their common
            // prefix is fixed.
            assertTrue(info.getTitle(), info.getTitle().startsWith("Stand-in DJ - "));
        } finally {
            // Disconnecting makes the server's next stream write fail, after which it drops this
            // client from its listener sets.
            listener.disconnect();
        }
    }

    @Test
    public void sevenHtmlTitleKeepsItsCommasAndOtherPagesFail() throws Exception {
        // The fields go by position: 5 current, 1 status, 9 peak, 32 max, 4 unique, 128 bitrate,
        // and everything after the sixth comma is the title, commas included.
        HttpServer http = pageServer("<html><body>5,1,9,32,4,128,Artist - Song, Part 2, Live</body></html>");
        try {
            // The page server answers any path, so whichever status page the task fetches for this
            // stream url gets the body above.
            ShoutcastInfo info = resolve("http://localhost:" + http.getAddress().getPort() + "/stream");
            assertEquals(1, heard.size());
            assertEquals("Artist - Song, Part 2, Live", info.getTitle());
            assertEquals(5, info.currentListeners);
            assertEquals(9, info.peakListeners);
            assertEquals(4, info.uniqueListeners);
            assertEquals(128, info.bitrate);
        } finally {
            http.stop(0);
        }

        // A page in another format: ERROR_FORMAT for the requested url, then the empty status.
        http = pageServer("<html><body>Server is busy, try later</body></html>");
        // The ;stream.mp3 path checks that onFailed reports the url exactly as it was requested.
        String url = "http://localhost:" + http.getAddress().getPort() + "/live;stream.mp3";
        try {
            // assertSame holds only if empty() hands back one shared instance.
            assertSame(ShoutcastInfo.empty(), resolve(url));
            assertEquals(url + " " + TrackResolveTask.ERROR_FORMAT, heard.get(0));
        } finally {
            http.stop(0);
        }

        // No status page: ERROR_FETCH, then the empty status.
        http = pageServer(null);
        url = "http://localhost:" + http.getAddress().getPort() + "/stream";
        try {
            assertSame(ShoutcastInfo.empty(), resolve(url));
            assertEquals(url + " " + TrackResolveTask.ERROR_FETCH, heard.get(0));
            assertEquals("", ShoutcastInfo.empty().getTitle());

            // A cancelled task reports nothing.
            heard.clear();
            final TrackResolveTask task = new TrackResolveTask(resolveListener);
            task.execute(new String[] { url });
            // Cancelling straight after execute, then waiting for FINISHED, checks that neither
            // listener method is called for a cancelled task.
            task.cancel(true);
            await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertEquals(0, heard.size());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void tagsOfAnAssetAndOfAUrlReachTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor afd = context.getAssets().openFd("tone_low.wav");
        // The shadow answers only for a DataSource equal to a registered one, here the asset's
        // descriptor with its start offset and length.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Low Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Low Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String url = BASE + "/music/song1.wav";
        // The url's tags are registered with an empty header map; no album is registered for it,
        // so album is expected as null.
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Song Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new AssetMetadataTask(tagsCallback).execute(new AssetFileDescriptor[] { afd });
        awaitHeard(1);
        // Started only after the first result is heard, so heard holds the asset's tags at index 0
        // and the url's at index 1.
        new RemoteMetadataTask(tagsCallback).execute(new String[] { url });
        awaitHeard(2);

        assertTrue(main);
        TrackDetails tags = (TrackDetails) heard.get(0);
        assertEquals("Low Artist", tags.artist);
        assertEquals("Low Album", tags.album);
        assertEquals("2001", tags.year);
        tags = (TrackDetails) heard.get(1);
        assertEquals("Song Artist", tags.artist);
        assertNull(tags.album);
        assertEquals("1999", tags.year);
    }

    @Test
    public void tagsThatCannotBeReadGiveNull() throws Exception {
        String url = BASE + "/music/none.wav";
        // Reading this url throws as setDataSource would, and the task is expected to pass null to
        // the callback instead of letting the exception escape.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("setDataSource failed"));

        new RemoteMetadataTask(tagsCallback).execute(new String[] { url });
        awaitHeard(1);

        assertTrue(main);
        assertNull(heard.get(0));
    }

    /**
     * The media provider of the app's target, SDK 28, which takes rows with their _data path.
     * Robolectric's own FakeMediaProvider follows scoped storage and refuses _data.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * The id that insert returns is the row's position plus one; delete clears a row instead
         * of removing it, so ids stay tied to positions, and a row added straight to the list
         * takes id 1 without an insert.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The service is expected to delete by exact _data path; only args[0] is compared, and
            // every matching row is cleared and counted.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            int count = 0;
            for (ContentValues row : rows) {
                if (args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                    row.clear();
                    count++;
                }
            }
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneServiceSetsAnAssetAndAUrlTrackAndReportsAFailedFetch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Maps wav to audio/x-wav so that the MIME_TYPE the service writes can be checked below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only if it holds every category of the intent, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                hear(intent.getAction());
            }
        }, filter);

        // Replaces the media provider for MediaStore.AUTHORITY, so the service's inserts and
        // deletes land in media.rows.
        LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        // A stale row for the exact path the ringtone copy will get, to check that the service
        // deletes it before inserting its own.
        ContentValues stale = new ContentValues();
        stale.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "tone_low.wav").getAbsolutePath());
        media.rows.add(stale);

        ServiceController<SetRingtoneService> controller =
                Robolectric.buildService(SetRingtoneService.class).create();
        // Paired by index with types: the asset as ringtone, song1 as notification, and none.wav,
        // which the server answers with 404, as alarm.
        AudioItem[] items = {
            new AudioItem("Low", "tone", "tone_low.wav", AudioItem.TrackType.ASSET),
            new AudioItem("Song 1", "song", BASE + "/music/song1.wav", AudioItem.TrackType.URL),
            new AudioItem("None", "gone", BASE + "/music/none.wav", AudioItem.TrackType.URL),
        };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < items.length; i++) {
            Intent intent = new Intent(context, SetRingtoneService.class);
            intent.putExtra(P + "AUDIO_ITEM", items[i]);
            intent.putExtra(P + "AUDIO_FOLDER", (String) null);
            intent.putExtra(P + "RINGTONE_TYPE", types[i]);
            // Each start gets its own startId, 1 to 3; the three broadcasts are then awaited
            // together.
            controller.withIntent(intent).startCommand(0, i + 1);
        }
        awaitHeard(3);

        assertEquals(P + "RINGTONE_SET", heard.get(0));
        assertEquals(P + "RINGTONE_SET", heard.get(1));
        assertEquals(P + "ERROR", heard.get(2));

        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_low.wav");
        File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song1.wav");
        AssetFileDescriptor afd = context.getAssets().openFd("tone_low.wav");
        assertEquals(afd.getLength(), ringtone.length());
        // 64044 is the 44-byte WAV header plus 8 s × 8000 bytes of song1 from the server.
        assertEquals(64044, notification.length());
        // The failed fetch leaves no file behind in the alarms folder.
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list().length == 0);

        // The stale row of the ringtone file was replaced (cleared), and one row per file added.
        assertEquals(0, media.rows.get(0).size());
        assertEquals(3, media.rows.size());
        File[] files = { ringtone, notification };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION };
        for (int i = 0; i < 2; i++) {
            ContentValues row = media.rows.get(i + 1);
            assertEquals(files[i].getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(items[i].title, row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertTrue(row.getAsBoolean(flags[i]));
            assertTrue(!row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertEquals("media", set.getAuthority());
            // The default sound points at the inserted row, id i + 2: 2 for the ringtone and 3 for
            // the notification.
            assertEquals(i + 2, ContentUris.parseId(set));
        }
        // The failed alarm track leaves that default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
