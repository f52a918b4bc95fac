package com.valvifen.head.sound;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a track URL to its CacheItem; the items' files lie in one cache directory. Past its capacity
 * the least recently used item is dropped and its file deleted. The methods are synchronized, as
 * the audio player's sync task works on the map in the background.
 */
public class AudioCacheMap {
    /**
     * A map that keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    CacheDeleteListener deleteListener;
    CacheController.CacheListener statusListener;
    private final int capacity;
    /**
     * Access order: get and put move an entry to the end, so the eldest is the least recently
     * used. Reads such as getState and isCached count as uses.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put. A capacity of 0, as in EMPTY, evicts every item as soon as it
            // is added.
            boolean full = size() > capacity;
            if (full) {
                deleteFile(eldest.getKey(), eldest.getValue());
            }
            return full;
        }
    };

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(String key, CacheItem item) {
        File file = new File(getDirectory(), item.fileName);
        // An item with no file name has no file: nothing is deleted and the listener is not told.
        if (item.fileName.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, file.getPath(), success);
            }
        }
    }

    /**
     * The item of the URL, added when it is not in the map yet.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            // Adding can evict the eldest item and delete its file.
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Puts the other map's items into this one; they replace items of the same URL.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // The same CacheItem objects end up in both maps. Each put can evict an item and
            // delete its file.
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the URL has been given a file in the cache directory; the file may be gone since.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /**
     * A change of state is told to the status listener.
     */
    public synchronized void setState(String url, CacheItem.CacheState state) {
        CacheItem item = obtain(url);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).fileAvailable = downloaded;
    }

    public synchronized void setIndex(String url, int index) {
        obtain(url).index = index;
    }

    public synchronized void setIndexState(String url, int index, CacheItem.CacheState state) {
        setIndex(url, index);
        setState(url, state);
    }

    public synchronized void setFileName(String url, String fileName) {
        obtain(url).fileName = fileName;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gives a new empty item that is not added; changes to it are lost.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized String getName(String url) {
        return getItem(url).fileName;
    }

    /**
     * The full path of the URL's file, or "" when it has none.
     */
    public synchronized String getPath(String url) {
        return isCached(url) ? new File(getDirectory(), getName(url)).getPath() : "";
    }

    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getExternalCacheDir(), "audio").getPath();
    }

    /**
     * The same URL always gives the same name, and other URLs other names. The URL's extension is
     * kept.
     */
    public String generateFileName(String url) {
        // A name-based (MD5) UUID of the URL's bytes, stable across runs.
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // When the URL has no extension, the name is the bare UUID.
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * Writes the items as a JSON array.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not change the access order, so the file keeps the entries eldest
            // first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("fileAvailable", item.fileAvailable).put("state", item.state.name())
                        .put("index", item.index));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by writeTo, with the default capacity and no listeners.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        // The whole file is read at once; its length is taken as an int.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries are put back eldest first, restoring the LRU order; past the capacity
                // the earliest are evicted and their files deleted.
                cache.items.put(object.getString("key"), new CacheItem(object.getString("fileName"),
                        object.getBoolean("fileAvailable"), CacheItem.CacheState.valueOf(object.getString("state")),
                        object.getInt("index")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}
