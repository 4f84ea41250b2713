/*
 * Runs Robolectric's services by hand for the cache tests. get keeps one ServiceController per
 * class, so every start and bind of a class reaches the same instance. runStarted drains the app's
 * queue of started services into onStartCommand, and await alternates idling the main looper with
 * that draining until a condition holds. The receiver registered in the constructor appends each
 * worker and cache reply to seen, which saw and count then scan by action. A service stays in
 * created until destroy or destroyAll ends it.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android for the cache tests: each service that the app starts is created once and then
 * gets every start sent to it, and the local broadcasts of the cache and its workers are recorded.
 */
final class CacheServices
{
    /**
     * The package prefix that every action and extra name below starts with.
     */
    static final String P = "com.alnotor.musikdjterbaruofflinefreedownload.";

    final Application app = RuntimeEnvironment.getApplication();
    /** Every worker and cache broadcast so far, in order. */
    final List<Intent> seen = new ArrayList<>();
    /**
     * One controller per service class. An entry means the instance exists, so get builds a class
     * only once until destroy removes it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> created = new HashMap<>();
    /**
     * Shared by all services, so start ids run 1, 2, 3 across every class rather than per service.
     */
    private int startId;

    CacheServices()
    {
        IntentFilter filter = new IntentFilter();
        // Listed so that broadcasts carrying the default category still match, since a filter
        // drops an intent whose categories it lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every worker gets every reply, 5 × 10 = 50 actions, whether or not that worker sends it.
        // For example, P + "AudioCache.broadcast.SAVED".
        for (String worker : new String[] {"FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater", "AudioCache"})
        {
            for (String reply : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR", "LOADED",
                    "FILE_NOT_FOUND", "SAVED", "ALREADY_IN_CACHE", "DELETED"})
                filter.addAction(P + worker + ".broadcast." + reply);
        }
        // Local broadcasts reach seen only when the main looper runs, which is why await idles it
        // first.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder(seen), filter);
    }

    /** A receiver that adds every broadcast it gets to into, in order. */
    static BroadcastReceiver recorder(final List<Intent> into)
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Nothing is filtered or merged, so a reply sent twice is counted twice.
                into.add(intent);
            }
        };
    }

    /** The running instance of cls, created with intent if there is none. */
    <T extends Service> T get(Class<T> cls, Intent intent)
    {
        ServiceController<? extends Service> controller = created.get(cls);
        // The first call creates the service with this intent. Later calls ignore their intent and
        // return the same instance.
        if (controller == null)
            created.put(cls, controller = Robolectric.buildService(cls, intent).create());
        return cls.cast(controller.get());
    }

    /** Binds AudioCacheService as the screens do and returns its AudioCacheApi. */
    AudioCacheApi bind()
    {
        Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // onBind's result must be a ServiceBinder whose serviceReference holds the AudioCacheApi,
        // or the casts throw here.
        return (AudioCacheApi) ((ServiceBinder<?>) get(AudioCacheService.class, intent).onBind(intent)).serviceReference.get();
    }

    void destroy(Class<?> cls)
    {
        // remove returns null for a class never created or already destroyed, so that case throws
        // NullPointerException.
        created.remove(cls).destroy();
    }

    void destroyAll()
    {
        for (ServiceController<? extends Service> controller : created.values())
            controller.destroy();
        // Cleared after the loop, so the next get of any class builds a fresh instance.
        created.clear();
    }

    /** Hands each startService / startForegroundService since the last call to its service. */
    void runStarted() throws ClassNotFoundException
    {
        Intent intent;
        // getNextStartedService pops the queue, so each start is handed over once. Starts queued
        // while one is handled are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // The class comes from the intent's explicit component, so only explicit intents can
            // be delivered.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            get(cls, intent).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the started services until done holds; fails after 20 s. */
    void await(Callable<Boolean> done) throws Exception
    {
        // The deadline is checked only after done has had a look in each round.
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            // Idling first lets pending broadcasts reach seen, and runStarted then delivers any
            // starts they caused, before done is asked.
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            if (done.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the services' background threads time to finish their work between rounds.
            Thread.sleep(10);
        }
    }

    /** Whether a broadcast of worker.broadcast.reply was seen, for name if name is not null. */
    boolean saw(String workerReply, String name)
    {
        for (Intent intent : seen)
        {
            // workerReply is written like "AudioCache.SAVED", and replace turns its dot into
            // ".broadcast.", giving P + "AudioCache.broadcast.SAVED". The name may match either
            // the FILENAME or the FROM_URI extra.
            if (intent.getAction().equals(P + workerReply.replace(".", ".broadcast."))
                    && (name == null || name.equals(intent.getStringExtra(P + "extra.FILENAME"))
                        || name.equals(intent.getStringExtra(P + "extra.FROM_URI"))))
                return true;
        }
        return false;
    }

    /** The broadcasts seen of worker.broadcast.reply. */
    int count(String workerReply)
    {
        int n = 0;
        for (Intent intent : seen)
        {
            // Counts by action only, ignoring file names and URIs.
            if (intent.getAction().equals(P + workerReply.replace(".", ".broadcast.")))
                ++n;
        }
        return n;
    }
}
