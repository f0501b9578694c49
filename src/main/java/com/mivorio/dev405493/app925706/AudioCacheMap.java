/*
 * Maps track URIs to CacheItems (pinned flag, file path, state, progress), with every access to
 * the entries guarded by the instance's lock. Setters create missing entries, and getters return
 * defaults for unknown URIs without creating any. write and read persist the entries, and
 * mergeFrom combines two maps and deletes files that lose their entry. The delete callback and
 * status listener are always called after the lock is released.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The track cache: an entry for each track URI, with the file it is downloaded to. Safe to use
 * from several threads. Saved as a JSON object of the entries, keyed by URI.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        /** Told when the map deleted a file it no longer needs. */
        void onDeleted(String fromUri, String toPath, boolean fileDeleted);
    }

    /** The cache file that every screen selects. */
    static final String SHARED_FILE = "audio_cache.dat";

    /**
     * Shared instance built with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so they can be swapped from any thread. Each use first copies the field into a
     * local, so a change to null between the check and the call cannot cause a null dereference.
     */
    volatile DeleteCallback deleteCallback;
    volatile CacheChangeListener.StatusListener statusListener;

    /**
     * Accessed only under this object's lock, except in read, which fills a map no other thread
     * can see yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the downloaded file of the track in the shared cache, or null when it has none.
     */
    static String findCachedFile(String uri) {
        AudioCacheMap map = AudioCacheService.getCache(SHARED_FILE);
        if (map == null || !map.isCached(uri)) {
            return null;
        }
        String path = map.getPath(uri);
        // A pinned entry whose file has since been removed, or is not a regular file, still yields
        // null.
        return new File(path).isFile() ? path : null;
    }

    /**
     * Get-or-create; it changes items, so callers must hold the lock. A new entry starts with
     * CacheItem's defaults.
     */
    private CacheItem entry(String node) {
        CacheItem item = items.get(node);
        if (item == null) {
            item = new CacheItem();
            items.put(node, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries into this one; they replace entries for the same URI. A
     * replaced entry's file that is no longer used is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock, and that lock is released before this one is taken.
        // The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        Map<String, String> unused = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                // Only a pinned old entry that pointed at a different file gives it up. For
                // example, old pinned at /a and new at /b queues /a for deletion, while an
                // unpinned old entry's file is left on disk.
                if (old != null && old.pinned && !old.filePath.equals(entry.getValue().filePath)) {
                    unused.put(entry.getKey(), old.filePath);
                }
            }
        }
        // Deletion runs outside the lock, so disk work does not block other callers of this map.
        for (Map.Entry<String, String> entry : unused.entrySet()) {
            File file = new File(entry.getValue());
            // A file already gone counts as deleted; otherwise the result of delete() is reported.
            boolean deleted = !file.exists() || file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(entry.getKey(), entry.getValue(), deleted);
            }
        }
    }

    public synchronized void setProgress(String node, int progress) {
        entry(node).progress = progress;
    }

    /**
     * Sets the entry's state, creating the entry for a new URI, and tells the status listener.
     */
    public void setStatus(String node, CacheItem.CacheState state) {
        synchronized (this) {
            entry(node).state = state;
        }
        // The listener hears the state just set, after the lock is released.
        CacheChangeListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(node, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String node) {
        CacheItem item = items.get(node);
        // Unknown URIs read as NONE and, unlike the setters, get no entry.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String node, boolean cached) {
        entry(node).pinned = cached;
    }

    public synchronized boolean isCached(String node) {
        CacheItem item = items.get(node);
        return item != null && item.pinned;
    }

    public synchronized boolean hasItem(String node) {
        return items.containsKey(node);
    }

    /**
     * Returns a copy of the URI's entry, or an empty entry for an unknown URI.
     */
    public synchronized CacheItem getItem(String node) {
        CacheItem item = items.get(node);
        // A copy, so callers can change the result without touching the stored entry outside the
        // lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized String getPath(String node) {
        CacheItem item = items.get(node);
        // An empty string, not null, for an unknown URI.
        return (item != null) ? item.filePath : "";
    }

    public synchronized void setPath(String node, String path) {
        entry(node).filePath = path;
    }

    /** The folder downloads go to. */
    public String getDirectory() {
        // Built on every call from the application context's files dir.
        return new File(MivorioApplication.getContext().getFilesDir(), "audio").getPath();
    }

    /**
     * The file a URI is downloaded to: its file name in the download folder, after a hash of the
     * whole URI, so equal names from different places do not clash.
     */
    public String buildPath(String fromUri) {
        // With no content disposition or MIME type, the name comes from the URI itself. For
        // example, a URI ending in /song.mp3 gives <hex of hashCode>_song.mp3, and a negative
        // hashCode gives eight hex digits.
        String name = URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Writes the map to a file in the app's files dir.
     */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("pinned", item.pinned)
                            .put("filePath", item.filePath)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        // The JSON was built under the lock, but the file is written after releasing it, so it
        // holds the entries as they were when the lock was held.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that write saved.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or holds no map
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        byte[] bytes;
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            bytes = new byte[(int) context.getFileStreamPath(filename).length()];
            int offset = 0;
            int count;
            // One read may return fewer bytes than asked, so the loop repeats until the buffer is
            // full or the stream ends.
            while (offset < bytes.length && (count = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += count;
            }
        }
        // Built with no delete callback and no status listener; callers attach those afterwards.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every field is required. A missing key or wrong type throws JSONException, and
                // an unknown state name makes valueOf throw IllegalArgumentException. Both become
                // IOException below, so one bad entry rejects the whole file.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.pinned = entry.getBoolean("pinned");
                item.filePath = entry.getString("filePath");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
