package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's url. Safe to use from several
 * threads.
 */
public class AudioCacheMap {

    /**
     * Told after setPath has tried to delete a replaced file. ok is false when the delete failed.
     */
    public interface AudioCacheMapListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    /**
     * One shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are read once into a local before use, so a concurrent reassignment cannot
     * null them between the check and the call.
     */
    public volatile AudioCacheMapListener deleteListener;
    public volatile TrackInfoCache.CacheListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(AudioCacheMapListener listener) {
        deleteListener = listener;
    }

    /**
     * Adds an empty entry on first touch. Any setter on an unknown key therefore makes contains
     * return true for it.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Runs outside the map's lock, so listener code never holds this map while it works.
     */
    private void changed(String key) {
        TrackInfoCache.CacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    /**
     * The file path of a key, "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * A new path replaces the old one, whose file is deleted and reported to the delete listener.
     */
    public void setPath(String key, String path) {
        // The path is swapped under the lock, but the old file is deleted outside it. Setting the
        // same path again deletes nothing.
        String old;
        synchronized (this) {
            CacheItem item = entry(key);
            old = item.filePath;
            item.filePath = path;
        }
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean ok = new File(old).delete();
            AudioCacheMapListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, old, ok);
            }
        }
    }

    /**
     * The app's folder for downloaded tracks on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telderen.lagunaziamarwianaterdiamsepioffline/files/audio_cache").getAbsolutePath();
    }

    /**
     * The file a key downloads to: its url's file name, after a hash of the whole url.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Reads the downloaded flag only; whether the file still exists is not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        changed(key);
    }

    /**
     * An unknown key reports NONE without adding an entry.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).flagged = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        changed(key);
    }

    /**
     * The live entry of a key, an empty one when the key is unknown.
     */
    public synchronized CacheItem getItem(String key) {
        // Writes made through the returned entry skip the lock and the status listener.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds the other map's entries; where both hold a key, the downloaded entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, then merged under this one, so the two locks
        // are never held together. The entries are shared objects, not copies.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // When both or neither entry is downloaded, this map's entry is kept.
                if (mine == null || (!mine.flagged && e.getValue().flagged)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries to a file in the app's private files.
     */
    void write(Context context, String fileName) throws IOException {
        // The JSON is built under the lock and the file is written outside it. Each record looks
        // like {"key":url,"path":p,"flagged":true,"state":"DOWNLOADED","progress":100}.
        String text;
        synchronized (this) {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    array.put(new JSONObject().put("key", e.getKey()).put("path", item.filePath)
                            .put("flagged", item.flagged).put("state", item.state.name()).put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            text = array.toString();
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The read map has no delete listener. A FileNotFoundException from reading the text
        // passes through unchanged.
        String text = Playlist.PlaylistStorage.readText(context, fileName);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // key and state are required. path, flagged and progress default to "", false and
                // 0. A malformed record or an unknown state name makes the whole read fail with
                // IOException.
                CacheItem item = map.entry(json.getString("key"));
                item.filePath = json.optString("path");
                item.flagged = json.optBoolean("flagged");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged cache file " + fileName, e);
        }
        return map;
    }
}
