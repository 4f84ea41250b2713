/*
 * Table from uri to CacheItem for one cache index file, shared by several threads. Entries sit in
 * a ConcurrentHashMap, and each CacheItem is locked only while one of its fields is read or
 * written. Readers outside get copies made by copy(), so no caller holds a live item. entry()
 * creates missing entries atomically, so two threads touching the same new uri share one item.
 * toJson and fromJson convert the table to and from the index file's text, and merge folds in
 * another map's entries.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's table from uri to CacheItem, for one cache index file. The main thread,
 * CacheSyncTask and the worker services all use it, so each entry is changed under its own lock.
 */
public class AudioCacheMap
{
    /**
     * Told when the map deletes a cached file; the map deletes nothing, so it is never called.
     */
    interface DeletionListener
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map"; compared by reference and never changed.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    DeletionListener deletionListener;
    /**
     * Told of every setState; null for none.
     */
    AudioCacheApi.StatusListener statusListener;

    /**
     * Values are changed in place, each under its own monitor; the map itself never holds a lock
     * across entries.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeletionListener l)
    {
        deletionListener = l;
    }

    boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * Creates the entry if it is missing. The only setter that tells the status listener.
     */
    void setState(String uri, CacheItem.CacheState s)
    {
        CacheItem item = entry(uri);
        // Locking the item itself matches copy(), so a copy never sees a field in mid-write. Since
        // each setter changes one field, a copy can still mix fields from different setter calls.
        synchronized (item)
        {
            item.state = s;
        }
        // The listener is read once into a local, so a concurrent change cannot slip in between
        // the null check and the call. It is called outside the item lock.
        AudioCacheApi.StatusListener l = statusListener;
        if (l != null)
            l.onStatusChanged(uri, s);
    }

    /**
     * NONE if uri is untracked.
     */
    CacheItem.CacheState getState(String uri)
    {
        // get rather than entry, so asking about an untracked uri does not add it.
        CacheItem item = items.get(uri);
        if (item == null)
            return CacheItem.CacheState.NONE;
        synchronized (item)
        {
            return item.state;
        }
    }

    void setSaved(String uri, boolean saved)
    {
        CacheItem item = entry(uri);
        synchronized (item)
        {
            item.saved = saved;
        }
    }

    void setPath(String uri, String path)
    {
        CacheItem item = entry(uri);
        synchronized (item)
        {
            item.fileName = path;
        }
    }

    /**
     * Stores the playback position, in ms.
     */
    void setProgress(String uri, int ms)
    {
        CacheItem item = entry(uri);
        synchronized (item)
        {
            item.progress = ms;
        }
    }

    /**
     * Tracked and saved.
     */
    boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
            return false;
        synchronized (item)
        {
            return item.saved;
        }
    }

    /**
     * Never null. For a tracked uri its stored path, or "" if it has none. Anything else is a
     * stored path or file name (CacheItem.fileName): an absolute one is returned as it is, a
     * plain name is taken to be in the cache directory.
     */
    String getFilePath(String uriOrPath)
    {
        // Example: a tracked uri returns its stored fileName. An untracked "/sdcard/a.mp3" comes
        // back as it is, and "a.mp3" becomes "<directory>/a.mp3".
        CacheItem item = items.get(uriOrPath);
        if (item != null)
        {
            synchronized (item)
            {
                return item.fileName;
            }
        }
        if (new File(uriOrPath).isAbsolute())
            return uriOrPath;
        return new File(getDirectory(), uriOrPath).getPath();
    }

    /**
     * The folder downloads are stored in, on external storage; it needs no Context.
     */
    String getDirectory()
    {
        // A fixed folder under external storage; the same path is returned on every call.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alnotor.musikdjterbaruofflinefreedownload/files/AudioCache").getAbsolutePath();
    }

    /**
     * A new path in the cache directory, named after the uri's last segment ("a.mp3", then
     * "a-1.mp3", ...), that neither exists nor is stored for another uri.
     */
    String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "audio";
        int dot = name.lastIndexOf('.');
        // Only dot > 0 splits the name, so ".mp3" stays whole as the base with no extension, while
        // "a.b.mp3" splits into "a.b" and ".mp3".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        // The loop has no upper bound and ends at the first candidate that is free on disk and in
        // the table.
        for (int i = 0; ; ++i)
        {
            String path = new File(getDirectory(), (i == 0) ? name : base + "-" + i + ext).getPath();
            // Skipping the uri's own entry means its stored path can be handed out again once that
            // file is gone from disk.
            if (!new File(path).exists() && !isStoredPath(path, uri))
                return path;
        }
    }

    private boolean isStoredPath(String path, String exceptUri)
    {
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            // Each entry's path is resolved through getFilePath, so every candidate name costs one
            // pass over the whole table.
            if (!e.getKey().equals(exceptUri) && path.equals(getFilePath(e.getKey())))
                return true;
        }
        return false;
    }

    /**
     * Takes from other every entry this map lacks, and every entry that is saved or not NONE.
     */
    void merge(AudioCacheMap other)
    {
        // Each entry is copied, so the two maps never share a CacheItem. An incoming entry that is
        // unsaved and NONE only fills a gap. For example, a local saved DOWNLOADED entry is kept
        // against an incoming unsaved NONE entry for the same uri.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet())
        {
            CacheItem item = copy(e.getValue());
            if (!items.containsKey(e.getKey()) || item.saved || item.state != CacheItem.CacheState.NONE)
                items.put(e.getKey(), item);
        }
    }

    /**
     * A copy of uri's entry, or CacheItem.empty().
     */
    CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // A copy is returned so callers cannot change the shared entry without its lock.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /**
     * The index file's text: {"items":[{"uri", "path", "saved", "state", "progress"}]}.
     */
    String toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            // Iterating a ConcurrentHashMap never throws on concurrent change, but an entry added
            // during the loop may or may not be written.
            CacheItem item = copy(e.getValue());
            array.put(new JSONObject()
                    .put("uri", e.getKey())
                    .put("path", item.fileName)
                    .put("saved", item.saved)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Reads toJson's text. Throws JSONException, or IllegalArgumentException for an unknown
     * state, if the text cannot be parsed.
     */
    static AudioCacheMap fromJson(String text) throws JSONException
    {
        // A loaded map starts with no listeners.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); ++i)
        {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // A row missing any of the five keys, or holding the wrong type, throws JSONException
            // and the whole load fails.
            item.fileName = o.getString("path");
            item.saved = o.getBoolean("saved");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
            // If two rows share a uri, the later row wins.
            map.items.put(o.getString("uri"), item);
        }
        return map;
    }

    private CacheItem entry(String uri)
    {
        // The fast path uses get alone. On a miss, putIfAbsent decides between racing threads: the
        // loser takes the winner's item and drops its own.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(uri, created);
            if (item == null)
                item = created;
        }
        return item;
    }

    private static CacheItem copy(CacheItem from)
    {
        CacheItem item = new CacheItem();
        // Fields are copied under the source's lock so they come from one consistent moment.
        synchronized (from)
        {
            item.saved = from.saved;
            item.state = from.state;
            item.fileName = from.fileName;
            item.progress = from.progress;
        }
        return item;
    }
}
