/*
 * Holds what the screen tests share. JUnit hooks start the media server once per class. Before
 * each test, AudioService and AudioCacheService are created through one CacheServices, and their
 * binders are registered with Robolectric so the screen's bindService calls receive them. A
 * subclass then opens the screen with start(fromLauncher()) and drives it with the helpers. Each
 * helper that taps something calls the subclass's pump, so the effects of a tap have run before
 * the next check. mountStorage and the write-settings helpers prepare the storage, media provider
 * and app-op state that the permission steps read.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screen tests share: the media server stand-in, AudioService and AudioCacheService bound
 * through Robolectric, the screen opened from its launcher row, and the taps, menus, dialogs and
 * permission steps the tests drive it with. Each test says how it runs the app between steps (pump).
 */
abstract class ScreenHarness<T extends AndromoActivity> {
    /** The media server stand-ins started so far; a start that finds the port taken gives one that does nothing. */
    private static final List<MediaServer> servers = new ArrayList<>();

    /**
     * One per test instance, so each test gets fresh service instances and its own seen list.
     */
    protected final CacheServices services = new CacheServices();
    protected AudioService audio;
    protected ActivityController<T> controller;
    protected T screen;
    private final Class<T> type;
    /**
     * The row index that fromLauncher clicks in the launcher's list.
     */
    private final int launcherRow;

    /** A harness for the screen of this class, which the launcher lists in this row. */
    protected ScreenHarness(Class<T> type, int launcherRow) {
        this.type = type;
        this.launcherRow = launcherRow;
    }

    /** Starts the media server stand-in on its port. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The port is fixed, so a server left running elsewhere decides whether this start really
        // serves.
        servers.add(MediaServer.start(MediaServer.PORT));
    }

    @AfterClass
    public static void stopServers() {
        // Every entry is stopped, including any that did nothing, and the list is emptied for the
        // next class.
        servers.forEach(MediaServer::stop);
        servers.clear();
    }

    /** Creates AudioService and AudioCacheService and lets the screen bind them. */
    @Before
    public void bindServices() {
        // Every track lasts 8 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Only the first get creates AudioService, so the screen and the test share this instance.
        Intent start = new Intent(CacheServices.P + "audio.action.START", null, services.app, AudioService.class);
        audio = services.get(AudioService.class, start);
        // Robolectric then answers any bindService with a matching intent with this binder, so the
        // screen must bind with the same action and component.
        shadowOf(services.app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), audio.onBind(start));
        // The cache service's binder is registered the same way under its own start action.
        Intent cache = new Intent(CacheServices.P + "AudioCache.action.START", null, services.app, AudioCacheService.class);
        shadowOf(services.app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                services.get(AudioCacheService.class, cache).onBind(cache));
    }

    /** Runs the app between two steps of a test: the main looper and the services' starts. */
    protected abstract void pump() throws Exception;

    /** Destroys the screen unless it is already, so that its receivers do not outlive the test. */
    protected void closeScreen() {
        // The isDestroyed check keeps a screen the test already destroyed from going through the
        // lifecycle twice.
        if (screen != null && !screen.isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * The intent with which a tap on the launcher's row of this screen opens it. The launcher's
     * start is taken from both of Robolectric's lists, so the screen's own starts are all they hold.
     */
    protected Intent fromLauncher() {
        // setup runs the launcher through resume, so its list rows exist to click.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.main_list)).performItemClick(launcherRow);
        shadowOf(launcher).getNextStartedActivityForResult();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Creates, starts and resumes the screen with this intent. */
    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
    }

    /** The adapter of the screen's track list. */
    protected PlaylistAdapter adapter() {
        // The cast fails if the list's adapter is not a PlaylistAdapter.
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The view of the track list's row at this position. */
    protected View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a row off
        // screen throws here.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the screen's text view of this id. */
    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the screen's view of this id. */
    protected void click(int id) throws Exception {
        // performClick runs the listener at once. pump then runs whatever the listener posted or
        // started.
        screen.findViewById(id).performClick();
        pump();
    }

    /** Clicks the options menu item of this id. */
    protected void clickMenu(int id) throws Exception {
        // The item is clicked through Robolectric's shadow of the activity, so the menu need not
        // be open.
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /** The action bar's menu view, or null while the screen shows none. */
    protected ActionMenuView actionMenu() {
        // Searched from the decor view because the action bar lies outside the content view.
        return find(screen.getWindow().getDecorView(), ActionMenuView.class);
    }

    /** The first view of this type in the tree under view, or null. */
    protected static <V extends View> V find(View view, Class<V> type) {
        // Depth first, and the starting view itself counts.
        if (type.isInstance(view))
            return type.cast(view);
        // The instanceof test stops the loop at once on a view that has no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    protected void choose(int position, int title) throws Exception {
        // The long press opens the context menu as an AlertDialog, which pump lets appear before
        // its list is read.
        row(position).performLongClick();
        pump();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their shown text against the resolved string of title.
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                shadowOf(entries).performItemClick(i);
                pump();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /** The latest dialog if it shows, else null. */
    protected Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric keeps the latest dialog after it is dismissed, hence the isShowing check.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Cancels the track info dialog. Robolectric's showDialog prepares a dialog only when it creates
     * it, so the test drops it for the next lookup to prepare it again, as Android does on every show.
     */
    protected void closeInfo() throws Exception {
        // showingDialog returns null when no dialog shows, so this needs the info dialog to be on
        // screen.
        showingDialog().cancel();
        pump();
        screen.removeDialog(2);
    }

    /** Checks the confirmation's message and presses this button. */
    protected void confirm(int message, int button) throws Exception {
        Dialog dialog = showingDialog();
        // The message is read from the framework's android.R.id.message view.
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        // Runs whatever the pressed button started before the test goes on.
        pump();
    }

    /** External storage with the media provider of the app's target SDK. */
    protected static void mountStorage() {
        // Mounted, so code that checks the external storage state finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps .wav to audio/x-wav, so MimeTypeMap gives the saved tracks a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // Registered under MediaStore's authority, so media queries and inserts reach
        // TrackInfoTest.LegacyMediaProvider.
        Robolectric.setupContentProvider(TrackInfoTest.LegacyMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Sets whether the app may write system settings, the step before the storage permission. */
    protected void allowWriteSettings(boolean allowed) {
        // A denial is set as MODE_ERRORED, not MODE_IGNORED.
        writeSettings(allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Sets the app's mode of the write settings app op. */
    protected void writeSettings(int mode) {
        // Set for this process's uid and the app's package, the pair a check of the app's own
        // permission uses.
        shadowOf(services.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), services.app.getPackageName(), mode);
    }
}
