/*
 * Checks the ground rules that the cache's jobs depend on, one piece at a time under Robolectric.
 * AudioCacheMap is used directly. AudioCacheLoader, AudioCacheSaver and FileDownloader are started
 * with intents through the shared CacheServices helper, which collects every reply broadcast in
 * seen and polls with await until a condition holds. Each test waits on those replies rather than
 * on the services themselves, so a worker that never answers leaves the wait unmet. The registry
 * set through AudioCacheService.putCacheMap is static, so tests that register a map clear it again
 * before they end.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static com.alnotor.musikdjterbaruofflinefreedownload.CacheServices.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the cache's jobs rest on: how AudioCacheMap creates entries and finds files, and how
 * the workers always answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest
{
    /**
     * One helper per test instance: it holds the application, records reply broadcasts into seen,
     * and can destroy every service it brought up.
     */
    private final CacheServices services = new CacheServices();

    @After
    public void tearDown()
    {
        // Destroys the services started or bound during the test, so none carries into the next
        // one.
        services.destroyAll();
    }

    @Test
    public void mapCreatesEntriesOnSetStateAndResolvesStoredNames()
    {
        // Built with null, the map still answers state queries and creates paths, which is all
        // this test needs.
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> told = new ArrayList<>();
        // Records each callback as "uri state", so the exact sequence can be compared after the
        // calls below.
        map.statusListener = (uri, state) -> told.add(uri + " " + state);
        // An untracked uri reads as NONE rather than null, and reading it adds no entry, as the
        // contains check shows.
        assertEquals(CacheItem.CacheState.NONE, map.getState("u"));
        assertFalse(map.contains("u"));

        // setState creates the entry for the untracked uri, and setSaved then changes that same
        // entry.
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setSaved("u", true);
        assertTrue(map.contains("u"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getItem("u").state);
        // only setState tells the listener
        assertEquals(Collections.singletonList("u QUEUED"), told);

        // a tracked uri gives its stored path, "" before it has one; a stored name resolves in the cache folder
        assertEquals("", map.getFilePath("u"));
        // The last segment of the uri becomes the file name inside getDirectory, so this uri
        // yields the folder plus a.wav.
        String path = map.createPath("http://localhost/music/a.wav");
        assertEquals(new File(map.getDirectory(), "a.wav").getPath(), path);
        map.setPath("u", path);
        assertEquals(path, map.getFilePath("u"));
        // A value that is already the stored path comes back unchanged, so callers holding either
        // the uri or the path reach the same file.
        assertEquals(path, map.getFilePath(path));
        assertEquals(path, map.getFilePath("a.wav"));
        // another uri of the same name gets a path of its own
        assertNotEquals(path, map.createPath("http://localhost/other/a.wav"));
    }

    @Test
    public void loaderAnswersFileNotFoundOrErrorWithTheRequestsNames() throws Exception
    {
        // The file exists but cannot be parsed, so this request fails after the file is opened
        // rather than for lack of a file.
        FileOutputStream out = services.app.openFileOutput("Audio610988_cache.dat", Context.MODE_PRIVATE);
        out.write("not an index".getBytes("UTF-8"));
        out.close();
        // missing, unparsable, and a name that openFileInput refuses
        for (String name : new String[] {"Audio610986_cache.dat", "Audio610988_cache.dat", "no/such.dat"})
        {
            // Every request carries MERGE_AND_DELETE, and each reply must echo it back along with
            // the file name.
            services.app.startService(new Intent(services.app, AudioCacheLoader.class)
                    .putExtra(P + "extra.FILENAME", name).putExtra(P + "extra.MERGE_AND_DELETE", true));
        }
        // Three starts must give three replies: the wait ends only when every request has been
        // answered, whatever its outcome.
        services.await(() -> services.seen.size() == 3);

        List<String> replies = new ArrayList<>();
        for (Intent reply : services.seen)
        {
            assertTrue(reply.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
            // Drops the leading P from the action so the list compares short names. The expected
            // list shows that an unparsable file is reported like a missing one, and that only the
            // refused name is reported as ERROR.
            replies.add(reply.getAction().substring(P.length()) + " " + reply.getStringExtra(P + "extra.FILENAME"));
        }
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.FILE_NOT_FOUND Audio610986_cache.dat",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND Audio610988_cache.dat",
                "AudioCacheLoader.broadcast.ERROR no/such.dat"), replies);
    }

    @Test
    public void aMergeThatFailedIsAskedForAgainButAMissingFileIsNot() throws Exception
    {
        AudioCacheApi api = services.bind();
        api.selectFile("audio_cache.dat");
        // One merge ends in ERROR and the other finds no file; the wait needs both replies before
        // the repeated requests below.
        api.mergeAndDelete("no/such.dat");
        api.mergeAndDelete("Audio610986_cache.dat");
        services.await(() -> services.saw("AudioCacheLoader.ERROR", "no/such.dat")
                && services.saw("AudioCacheLoader.FILE_NOT_FOUND", "Audio610986_cache.dat"));

        // Both are asked for again, but only the name whose earlier attempt ended in ERROR starts
        // a new loader; the missing file is not asked for.
        api.mergeAndDelete("Audio610986_cache.dat");
        api.mergeAndDelete("no/such.dat");
        Intent again = shadowOf(services.app).getNextStartedService();
        assertEquals("no/such.dat", again.getStringExtra(P + "extra.FILENAME"));
        assertNull(shadowOf(services.app).getNextStartedService());
        // Clears the static registry entry for audio_cache.dat so the next test does not inherit
        // it.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void saverAlwaysAnswersInTheForeground() throws Exception
    {
        // One QUEUED entry is registered under saved.dat. unregistered.dat has no map, and that is
        // why the saver answers ERROR for it.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState("u", CacheItem.CacheState.QUEUED);
        AudioCacheService.putCacheMap("saved.dat", map);
        // Both are started as foreground services, so the saver has to answer, and show a
        // foreground notification, even when it has nothing to save.
        for (String name : new String[] {"saved.dat", "unregistered.dat"})
            services.app.startForegroundService(new Intent(services.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", name));
        services.await(() -> services.seen.size() == 2);
        // Unregistered right after the wait, so the static registry is clean even if an assert
        // below fails.
        AudioCacheService.putCacheMap("saved.dat", null);

        assertTrue(services.saw("AudioCacheSaver.SAVED", "saved.dat"));
        assertTrue(services.saw("AudioCacheSaver.ERROR", "unregistered.dat"));
        // the QUEUED mark survives the file
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.readFile(services.app, "saved.dat").getState("u"));
        // The saver keeps a foreground notification of its own, under an id other than the
        // download notification's, so it cannot replace the download progress.
        AudioCacheSaver saver = services.get(AudioCacheSaver.class, null);
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertNotEquals(R.id.audio_download_notification, shadowOf(saver).getLastForegroundNotificationId());
    }

    @Test
    public void cancelOfADownloadThatIsNotRunningIsStillAnswered() throws Exception
    {
        // A CANCEL for a uri with no download running: the downloader still broadcasts CANCELLED
        // for it, and nothing else, as the reply count checks.
        services.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, services.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://localhost/a.wav").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        services.await(() -> services.saw("FileDownloader.CANCELLED", "http://localhost/a.wav"));
        assertEquals(1, services.seen.size());
    }
}
