/*
 * Runs the download cache end to end under Robolectric against a MediaServer on MediaServer.PORT,
 * whose tracks have fixed sizes such as TRACK_BYTES. Before each test, a client binds
 * AudioCacheService through CacheServices, selects audio_cache.dat and waits for the loader to
 * report it missing, so every test starts from an empty shared index. Tests then drive downloads,
 * cancels, deletes and saves, either by start intents or through the bound AudioCacheApi, and
 * synchronise only on the reply broadcasts collected in services.seen. State lives in the static
 * map registry and in files, so tearDown destroys the services and clears every registry name a
 * test may have used.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static com.alnotor.musikdjterbaruofflinefreedownload.CacheServices.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache's jobs, driven as Android drives AudioCacheService: start intents, and the
 * AudioCacheApi of its binder, against the media server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * TRACK_BYTES is the exact length that the cached copy of this track must have.
     */
    static final String TRACK = "http://localhost:8089/music/song1.wav";
    /**
     * A second track, used where a download must still be running when it is cancelled.
     */
    static final String TRACK2 = "http://localhost:8089/music/song2.wav";
    static final long TRACK_BYTES = 64044;

    /**
     * Shared by all the tests in the class: it is started once before them and stopped once after
     * them.
     */
    private static MediaServer server;
    private final CacheServices services = new CacheServices();
    /**
     * Robolectric's notification manager; its shadow lets the tests read the download notification
     * by id.
     */
    private final NotificationManager notifications = services.app.getSystemService(NotificationManager.class);
    private AudioCacheApi api;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = MediaServer.start(MediaServer.PORT);
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    /** A screen binds the cache and selects the shared file, which does not exist yet. */
    @Before
    public void bind() throws Exception
    {
        // Waits for the loader's answer so that no test runs while this first load is still
        // pending; the file is absent, hence FILE_NOT_FOUND.
        api = services.bind();
        api.selectFile("audio_cache.dat");
        services.await(() -> services.saw("AudioCacheLoader.FILE_NOT_FOUND", "audio_cache.dat"));
    }

    @After
    public void tearDown()
    {
        // Destroys every service first, then clears the registry names. other.dat and
        // Audio610986_cache.dat are each used by a single test but are cleared after every test.
        services.destroyAll();
        // the registry is static, and so outlives a test
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio610986_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
    }

    private Intent cacheIntent(String action, String uri)
    {
        // An explicit AudioCacheService intent whose action is P, then AudioCache.action., then
        // the given name such as DOWNLOAD, with the uri in FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, services.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private Notification downloadNotification()
    {
        // Null once the download notification is gone, which the tests use to check that no
        // notification is left behind.
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadFetchesTheTrackShowsProgressAndAutoplays() throws Exception
    {
        // registered after AudioCacheService's receiver, so it sees the notification that PROGRESS updated
        final List<Integer> shownProgress = new ArrayList<>();
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reads the progress value that the notification holds when each broadcast
                // arrives; the values must rise over the download.
                shownProgress.add(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.PROGRESS"));
        // A broadcast PendingIntent handed to the service; its action appearing among the app's
        // broadcasts shows that autoplay fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(services.app, 0, new Intent("test.AUTOPLAY"), 0);

        // Started as an intent, not through the api: the service must fetch the track, record it
        // and then save the index. AudioCacheSaver's SAVED reply therefore marks the whole job as
        // done.
        services.app.startService(cacheIntent("DOWNLOAD", TRACK)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        services.await(() -> services.saw("AudioCacheSaver.SAVED", "audio_cache.dat"));

        assertTrue(services.saw("FileDownloader.DOWNLOADING", TRACK));
        // More than one progress value, with the last above the first, shows that the notification
        // was updated during the download rather than once.
        assertTrue(shownProgress.size() > 1 && shownProgress.get(shownProgress.size() - 1) > shownProgress.get(0));
        CacheItem item = api.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertEquals(TRACK_BYTES, new File(api.getFilePath(TRACK)).length());
        // get(0) requires the autoplay broadcast to be the first broadcast the app sent through
        // its context.
        assertEquals("test.AUTOPLAY", shadowOf(services.app).getBroadcastIntents().get(0).getAction());
        assertNull(downloadNotification());
        // the index on disk has the download
        assertTrue(AudioCacheLoader.readFile(services.app, "audio_cache.dat").isCached(TRACK));

        // A second DOWNLOAD of a cached track answers ALREADY_IN_CACHE without a new DOWNLOADING,
        // so the count stays at one and no notification appears.
        services.app.startService(cacheIntent("DOWNLOAD", TRACK));
        services.await(() -> services.saw("AudioCache.ALREADY_IN_CACHE", TRACK));
        assertEquals(1, services.count("FileDownloader.DOWNLOADING"));
        assertNull(downloadNotification());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception
    {
        // 404, and an HTML page where audio was asked for
        api.queueDownload("http://localhost:8089/music/missing.wav");
        // queueDownload needs no start intent; both failures arrive as FileDownloader.ERROR, and
        // the wait counts them.
        api.queueDownload("http://localhost:8089/7.html");
        services.await(() -> services.count("FileDownloader.ERROR") == 2);

        for (String uri : new String[] {"http://localhost:8089/music/missing.wav", "http://localhost:8089/7.html"})
        {
            assertEquals(CacheItem.CacheState.ERROR, api.getCacheItem(uri).state);
            // A failed download leaves no file at the path that the cache assigned to it.
            assertFalse(new File(api.getFilePath(uri)).exists());
        }
        assertNull(downloadNotification());
        // an empty uri starts nothing and leaves no notification
        assertFalse(api.startDownload("", false, false, null));
        assertNull(downloadNotification());
    }

    @Test
    public void cancelDownloadStopsItAndLeavesNoFile() throws Exception
    {
        api.startDownload(TRACK2, false, false, null);
        // Cancelling only after the first PROGRESS makes sure the transfer is underway, so the
        // cancel stops a running download rather than a queued one.
        services.await(() -> services.saw("FileDownloader.PROGRESS", TRACK2));
        api.cancelDownload(TRACK2);
        services.await(() -> services.saw("FileDownloader.CANCELLED", TRACK2));

        assertEquals(CacheItem.CacheState.CANCELLED, api.getCacheItem(TRACK2).state);
        String path = api.getFilePath(TRACK2);
        assertFalse(new File(path).exists());
        // Neither the finished name nor the name with .part added is left on disk after the
        // cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(services.saw("FileDownloader.DOWNLOADED", TRACK2));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        api.queueDownload(TRACK);
        services.await(() -> services.saw("AudioCache.DOWNLOADED", TRACK));
        String path = api.getFilePath(TRACK);
        assertTrue(new File(path).exists());

        // The delete is a start intent carrying the uri. DELETED is the reply that follows the
        // removal, so the file checks come after it.
        services.app.startService(cacheIntent("DELETE", TRACK));
        services.await(() -> services.saw("AudioCache.DELETED", TRACK));

        assertFalse(new File(path).exists());
        assertFalse(api.isCached(TRACK));
    }

    @Test
    public void theIndexIsSavedLoadedAndMergedFromLegacyFiles() throws Exception
    {
        // as a finished download leaves it
        api.setSaved(TRACK, true);
        api.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
        services.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, services.app, AudioCacheService.class));
        services.await(() -> services.saw("AudioCache.SAVED", "audio_cache.dat"));

        // a new process: a new service instance and an empty registry
        services.destroy(AudioCacheService.class);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The new binding comes after LOADED, so isCached is answered from the file that was just
        // read.
        services.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, services.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        services.await(() -> services.saw("AudioCacheLoader.LOADED", "audio_cache.dat"));
        AudioCacheApi fresh = services.bind();
        fresh.selectFile("audio_cache.dat");
        assertTrue(fresh.isCached(TRACK));

        // a screen's own file from before the shared one is folded in and deleted
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setSaved(TRACK2, true);
        legacy.setState(TRACK2, CacheItem.CacheState.DOWNLOADED);
        // Writes the legacy index with the saver's static writer, so the file exists on disk
        // before the merge is asked for.
        AudioCacheSaver.writeFile(services.app, "Audio610986_cache.dat", legacy);
        fresh.mergeAndDelete("Audio610986_cache.dat");
        // Audio610996_cache.dat was never written, so it must end in FILE_NOT_FOUND without
        // disturbing the merge of the other file.
        fresh.mergeAndDelete("Audio610996_cache.dat");
        final File legacyFile = services.app.getFileStreamPath("Audio610986_cache.dat");
        // Both the deletion of the merged file and the reply for the missing one are needed before
        // the checks, since either may come first.
        services.await(() -> !legacyFile.exists() && services.saw("AudioCacheLoader.FILE_NOT_FOUND", "Audio610996_cache.dat"));
        assertTrue(fresh.isCached(TRACK2));
        assertTrue(fresh.isCached(TRACK));

        // neither the merged nor the missing file is asked for again
        fresh.mergeAndDelete("Audio610986_cache.dat");
        fresh.mergeAndDelete("Audio610996_cache.dat");
        assertNull(shadowOf(services.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThereByTheUpdater() throws Exception
    {
        // With other.dat selected when it starts, the download belongs to that file's map.
        api.selectFile("other.dat");
        api.startDownload(TRACK, false, false, null);
        // the screen switches files before the download ends
        api.selectFile("audio_cache.dat");
        // AudioCacheUpdater records the finished download in other.dat even though the api now has
        // audio_cache.dat selected; its SAVED reply carries no file name, hence null.
        services.await(() -> services.saw("AudioCacheUpdater.SAVED", null));

        AudioCacheMap other = AudioCacheLoader.readFile(services.app, "other.dat");
        assertTrue(other.isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(TRACK));
        assertEquals(TRACK_BYTES, new File(other.getFilePath(TRACK)).length());
        // The selected audio_cache.dat never learns of the track, and the download notification is
        // still cleared.
        assertFalse(api.isTracked(TRACK));
        assertNull(downloadNotification());
    }
}
