/*
 * Models one screen's tracks and playback cursor, and builds and stores them. PlaylistExpander
 * turns resource arrays, and the remote .m3u lists they name, into a new Playlist through build().
 * PlaylistFileCache writes a Playlist to a private JSON file and reads it back. advance, previous
 * and getFirstIndex walk a play order of display indices, either the identity order for SEQUENTIAL
 * or a cached random permutation for SHUFFLE, while currentIndex stays a display index. The
 * expander and the file cache run on a worker and are stopped from the main thread through
 * volatile flags their loops poll.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * The tracks of one screen in display order, a play order (a permutation used for shuffle) and a
 * cursor, which is a display index or -1.
 */
public class Playlist {

    /**
     * Persisted with name() and read back with valueOf, so never rename a constant.
     */
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    /**
     * Stored by name() like PlaylistOrder. OFF stops at the end of a COMPLETED track, ONE_TRACK
     * repeats a COMPLETED track, and ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only the expander holds it; build() does not copy it into the playlist.
     */
    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL wraps from the last track to the first even with OFF; COMPLETED follows the repeat
     * mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists and unseeded, so every shuffle draws a new order.
     */
    private static final Random random = new Random();

    /** The class name of the owning screen; it names the screen the notification opens. */
    String id;

    /** The expander's key. */
    String name;

    /** Asset sub-folder; null or "" means the root of assets/. */
    String folder;

    /**
     * Switching to SHUFFLE reuses the stored permutation if its length still equals the track
     * count.
     */
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;

    RepeatMode repeatMode = RepeatMode.OFF;

    /** Never null; AudioService keeps it in step with its state. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Display order. currentIndex and every play-order entry are indices into this list.
     */
    ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Only copied by the expander and stored in the JSON file; navigation never reads it.
     */
    String source;

    /** The track count when the list was built. */
    int size;

    /**
     * Stored in the file as a JSON object, with every value read back as a string.
     */
    HashMap<String, String> extras;

    /**
     * -1 means no current track. Only setCurrentIndex checks its argument; previous and advance
     * take values from the play order.
     */
    private int currentIndex = -1;

    /** The shuffled play order; null until the first shuffle. */
    private int[] shuffledOrder;

    /**
     * Package-private; instances come from the expander's build() or from the file cache.
     */
    Playlist() {
    }

    /**
     * True if any entry of the types array is "playlist", that is a remote .m3u to expand.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Matching ignores case, so "Playlist" also counts.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if ("playlist".equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing needs preparing before a merge.
     */
    static void prepareMerge() {
    }

    int size() {
        // Counts the tracks now held, which can differ from the size field recorded at build time.
        return tracks.size();
    }

    /**
     * Null for a bad index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Invalid values are ignored.
     */
    void setCurrentIndex(int index) {
        // Once a valid index is set, the cursor cannot go back to -1 through this method.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // The range check makes this false for -1 even while the cursor is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The item's uri, which is its cache key, or null.
     */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same logical list: equal ids, and equal names when both are set.
     */
    boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two null ids count as equal.
        boolean sameId = id == null ? other.id == null : id.equals(other.id);
        // Names decide only when both are set: id "X" with no name matches id "X" named "a", while
        // "a" and "b" differ.
        return sameId && (name == null || other.name == null || name.equals(other.name));
    }

    /**
     * The same instance, or the same items in the same play order.
     */
    boolean isIdentical(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Comparison follows play order, so the same tracks shuffled differently are not
        // identical.
        int[] mine = getPlayOrder(), theirs = other.getPlayOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!AudioItem.isSameTrack(tracks.get(mine[i]), other.tracks.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    boolean isSameAs(Object other) {
        // Reference equality only; two equal-looking playlists are not the same.
        return this == other;
    }

    /**
     * A new random play order; the cursor stays.
     */
    void shuffle() {
        // The identity order is the starting point for the shuffle below.
        int[] playOrder = new int[size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
        // Fisher–Yates: each slot from the end swaps with a random slot at or before it. For 3
        // tracks, i=2 swaps with j in 0..2, then i=1 with j in 0..1, which gives all 6 orders with
        // equal chance.
        for (int i = playOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = playOrder[i];
            playOrder[i] = playOrder[j];
            playOrder[j] = swap;
        }
        // The cursor is a display index, so the current track stays current while its place in the
        // play order changes.
        shuffledOrder = playOrder;
    }

    /**
     * The first track in play order, or -1 for an empty list.
     */
    int getFirstIndex() {
        // For SHUFFLE this is a random track, and the call may create the shuffle; for SEQUENTIAL
        // it is 0.
        return size() > 0 ? getPlayOrder()[0] : -1;
    }

    /**
     * One step back in play order. At the start it wraps with ALL_TRACKS, else it stays.
     */
    void previous() {
        int[] playOrder = getPlayOrder();
        // With the cursor at -1, indexOf gives -1 and position -2, so ALL_TRACKS wraps to the last
        // track in play order.
        int position = indexOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            // The length check also keeps playOrder[-1] from being read on an empty list.
            if (repeatMode != RepeatMode.ALL_TRACKS || playOrder.length == 0) {
                return;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
    }

    /**
     * One step forward in play order; -1 goes to the first track. At the end it wraps with
     * ALL_TRACKS or a MANUAL step, else it returns false. A COMPLETED track with ONE_TRACK stays.
     */
    boolean advance(AdvanceReason reason) {
        int[] playOrder = getPlayOrder();
        if (playOrder.length == 0) {
            return false;
        }
        // The cursor does not move and the call reports success. With the cursor at -1, execution
        // falls through to a normal step.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With play order [2,0,1] and the cursor on 0, indexOf gives 1 and position 2, so the
        // cursor becomes 1. A cursor of -1 gives position 0, the first track in play order.
        int position = indexOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            // At the end, OFF or ONE_TRACK with COMPLETED returns false and leaves the cursor
            // unchanged; ALL_TRACKS or MANUAL restarts at position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * The first index whose item matches, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // Matching is left to AudioItem.matches; when tracks repeat, the lowest index wins.
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // A null uri never matches, and the comparison is exact and case-sensitive.
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Display order unless the order is SHUFFLE; a shuffled order is made when none fits the list.
     */
    private int[] getPlayOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            // A list that grew or shrank gets a fresh random order. A list whose tracks were
            // replaced at the same count keeps the old order.
            if (shuffledOrder == null || shuffledOrder.length != size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // SEQUENTIAL builds a new identity array on every call; SHUFFLE returns the stored array
        // itself.
        int[] playOrder = new int[size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
        return playOrder;
    }

    /**
     * A linear search that returns the position of a display index in the play order, or -1 if it
     * is absent.
     */
    private static int indexOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the resource arrays and expands its "playlist" entries, which are
     * remote .m3u files, into their tracks. cancel() comes from the main thread while addTracks
     * runs on the playlist manager's worker.
     */
    static class PlaylistExpander {
        /** Becomes the playlist's name. */
        String key;
        String id;
        /** Stored only. */
        LoadMode loadMode;
        /**
         * Copied into the playlist by build().
         */
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        String source;
        int size;
        HashMap<String, String> extras;

        /**
         * These flags are volatile because cancel() and the status queries run on the main thread
         * while addTracks runs on the worker.
         */
        private volatile boolean cancelled, started, running;
        private boolean expanded;

        /**
         * id and key stay null, so build() yields a playlist with no id or name.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /**
         * Adds one track for each entry of the four arrays, which have equal length. No network.
         */
        PlaylistExpander fromResources(Context context, int filesArr, int titlesArr, int descriptionsArr,
                                       int typesArr) {
            String[] files = context.getResources().getStringArray(filesArr);
            String[] titles = context.getResources().getStringArray(titlesArr);
            String[] descriptions = context.getResources().getStringArray(descriptionsArr);
            String[] types = context.getResources().getStringArray(typesArr);
            for (int i = 0; i < files.length; i++) {
                // The loop runs to files.length, so a shorter titles, descriptions or types array
                // throws ArrayIndexOutOfBoundsException.
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i])));
            }
            size = tracks.size();
            return this;
        }

        /**
         * Starts from a copy of tracks. Each entry gives one track, except a "playlist" entry, whose
         * .m3u is fetched and read into its tracks; an unreachable list is skipped.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Working on a copy leaves tracks unchanged until the loop ends. A cancelled run
                // still assigns its partial list, but build() then returns null.
                ArrayList<AudioItem> list = new ArrayList<AudioItem>(tracks);
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An expanded entry's title and description become the defaults for the tracks
                    // read from its list.
                    if ("playlist".equalsIgnoreCase(types[i])) {
                        readM3u(files[i], titles[i], descriptions[i], list);
                    } else {
                        list.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.TrackType.parse(types[i])));
                    }
                }
                tracks = list;
                size = list.size();
                expanded = true;
            } finally {
                // Cleared in finally, so isRunning() turns false even if an exception escapes.
                running = false;
            }
            return this;
        }

        /**
         * A valid list even with no tracks; null after a cancel, or when an expansion yields no
         * track.
         */
        Playlist build() {
            // If every .m3u is unreachable after an expansion, tracks are empty and the result is
            // null. A fromResources() list with no entries still builds an empty playlist.
            if (cancelled || (expanded && tracks.isEmpty())) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = key;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            // The list is copied, but the AudioItem objects and the extras map are shared with the
            // expander.
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            playlist.source = source;
            playlist.size = size;
            playlist.extras = extras;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return !started;
        }

        /**
         * #EXTINF:secs,title names the next url. A duration of -1, or no #EXTINF, makes the url a
         * live stream, anything else a remote file. Relative urls are resolved against the list.
         */
        private void readM3u(String listUrl, String title, String description, ArrayList<AudioItem> list) {
            HttpURLConnection connection = null;
            try {
                URL base = new URL(listUrl);
                connection = (HttpURLConnection) base.openConnection();
                // A connect or read that takes over 10 s throws SocketTimeoutException, an
                // IOException, so the list is skipped while tracks already added stay.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 skips this list silently.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line, extTitle = null;
                // Starting true means a url with no #EXTINF before it is treated as a live stream.
                boolean live = true;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        // The duration is the first word before the comma. "#EXTINF:-1
                        // tvg-id=x,Radio" gives "-1", so a live stream titled "Radio";
                        // "#EXTINF:215,Song" gives a remote file titled "Song".
                        String duration = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                        try {
                            live = Double.parseDouble(duration) == -1;
                        } catch (NumberFormatException e) {
                            // A duration that is not a number makes the next url a remote file.
                            live = false;
                        }
                        extTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // An empty or missing #EXTINF title falls back to the entry's own title.
                        String trackTitle = extTitle != null && extTitle.length() > 0 ? extTitle : title;
                        list.add(new AudioItem(trackTitle, description, new URL(base, line).toString(),
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL));
                        // Both values are reset so that #EXTINF data applies to the next url only.
                        extTitle = null;
                        live = true;
                    }
                }
                reader.close();
            } catch (IOException e) {
                // Errors are only printed; tracks read before the failure stay in the list.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app files directory. The playlist manager sets
     * state to CANCELLED from the main thread; load and save stop at their next check.
     */
    static class PlaylistFileCache {
        enum CancelState { NONE, CANCELLED }

        /**
         * Volatile because the manager writes it on the main thread while load or save run on the
         * worker.
         */
        volatile CancelState state = CancelState.NONE;

        /** The save time in epoch milliseconds, stored in the file. */
        long timestamp;

        /**
         * For save, the playlist given to the constructor; for load, replaced only by a successful
         * parse.
         */
        private Playlist playlist;
        /**
         * Volatile so the main thread sees progress set by the worker.
         */
        private volatile boolean failed, started, running;

        /**
         * Used for loading; the playlist stays null until a load succeeds.
         */
        PlaylistFileCache() {
        }

        PlaylistFileCache(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that cannot be parsed sets the failed
         * flag and returns normally.
         */
        void load(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                // A missing file throws here before anything is read; running is still cleared by
                // the outer finally.
                InputStream in = context.openFileInput(fileName);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    // A cancel is checked between lines, so a long file stops early.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                // A cancelled load leaves both playlist and failed unchanged, so callers must
                // check isCancelled() before reading results.
                if (isCancelled()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                    failed = false;
                } catch (JSONException | IllegalArgumentException e) {
                    failed = true;
                }
            } finally {
                running = false;
            }
        }

        /**
         * Writes the playlist and the save time. A cancel before the write throws, since nothing
         * was saved.
         */
        void save(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                // The timestamp is updated even when the save is then cancelled.
                timestamp = System.currentTimeMillis();
                String text;
                try {
                    text = toJson(playlist, timestamp).toString();
                } catch (JSONException e) {
                    // The JSON error is wrapped, so callers only have to handle IOException.
                    throw new IOException(e);
                }
                // Cancel is checked once, before the file is opened; after that the write runs to
                // completion.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                }
                // MODE_PRIVATE replaces any earlier file with this name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } finally {
                running = false;
            }
        }

        /**
         * Non-null after a successful load.
         */
        Playlist createPlaylist(Context context) {
            // Returns the stored instance itself, so the caller and this cache share one Playlist.
            return playlist;
        }

        boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // Every key written here must be read by fromJson under the same name.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("order", playlist.order.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("source", playlist.source);
            json.put("size", playlist.size);
            if (playlist.extras != null) {
                // The extras map is copied into a new JSON object.
                json.put("extras", new JSONObject(playlist.extras));
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("uri", item.uri);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // The type key stores the track type constant's name, which fromJson reads back
                // with TrackType.valueOf.
                track.put("type", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = getString(json, "id");
            playlist.name = getString(json, "name");
            playlist.folder = getString(json, "folder");
            // A missing key throws JSONException, and an unknown name throws
            // IllegalArgumentException; load() treats both as failure.
            playlist.order = PlaylistOrder.valueOf(json.getString("order"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.source = getString(json, "source");
            // size is required; a file without it fails to load.
            playlist.size = json.getInt("size");
            JSONObject extras = json.optJSONObject("extras");
            if (extras != null) {
                playlist.extras = new HashMap<String, String>();
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values come back as strings; a number stored in extras returns in its string
                    // form.
                    playlist.extras.put(key, getString(extras, key));
                }
            }
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(getString(track, "title"), getString(track, "description"),
                        getString(track, "uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = getString(track, "artist");
                item.album = getString(track, "album");
                item.year = getString(track, "year");
                playlist.tracks.add(item);
            }
            return playlist;
        }

        /**
         * Null for a missing key; put() drops null values.
         */
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for a JSON null, so either gives null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
