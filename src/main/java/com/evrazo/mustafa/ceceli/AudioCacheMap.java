package com.evrazo.mustafa.ceceli;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by URI, at most capacity of them. Past that the least recently used
 * entry is dropped: its file is deleted off the main thread and removalListener is told.
 * statusListener is told of every status change. Its methods may be called from any thread.
 */
public class AudioCacheMap {

    /** Told of each dropped entry, once deleting its file has succeeded or failed. */
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean success);
    }

    /** A map that stands for no cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EntryRemovalListener removalListener;
    public AudioCacheApi.AudioCacheStatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
        // Access order is on, so get and put move an entry to the end and the eldest is always the
        // least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // This runs after each put and drops at most one entry. With capacity 0, as in
                // EMPTY, every entry is dropped as soon as it is added.
                if (size() <= capacity) {
                    return false;
                }
                // The entry is gone from the map before its file is deleted, and removalListener
                // hears of it only after the delete finishes.
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    /** Deletes a dropped entry's file off the main thread, then tells removalListener. */
    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(final boolean success) {
                // removalListener is read when the delete finishes, not when it starts, so a
                // listener set in between is the one told.
                final EntryRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onEntryRemoved(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Copies every field, so no CacheItem is ever shared between a map and its callers or another
     * map.
     */
    private static CacheItem copy(final CacheItem item) {
        final CacheItem copy = CacheItem.empty();
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.filePath = item.filePath;
        copy.position = item.position;
        copy.size = item.size;
        return copy;
    }

    /** The entry for key, added when missing. */
    private CacheItem item(final String key) {
        // get counts as an access and moves the entry to the most recently used end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // Adding to a full map drops its least recently used entry.
            items.put(key, item);
        }
        return item;
    }

    /** Adds the other map's entries that this one lacks. */
    public void merge(final AudioCacheMap other) {
        // The other map is copied under its own lock, then the copies are added under this lock.
        // The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Entries already here win. Merged entries join as the most recently used, which
                // can drop older entries past capacity.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        // The folder is on external storage and is not created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder for key: a name made from the whole key, then the URI's file name.
     */
    public String createPath(final String key) {
        // getLastPathSegment is null for a URI without a path, and then "audio" is used as the
        // name.
        final String name = Uri.parse(key).getLastPathSegment();
        // The name-based UUID of the key's UTF-8 bytes keeps keys apart even when they share a
        // file name. Two URLs ending in song.mp3 get different prefixes.
        return new File(
                getDirectory(),
                UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + "_"
                        + (name != null ? name : "audio")
        ).getAbsolutePath();
    }

    public synchronized void setPath(final String key, final String path) {
        item(key).filePath = path;
    }

    /** The full path of the entry's file, empty when there is none. */
    public synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        // A missing entry gives "", and getName then gives "" as well.
        return item != null ? item.filePath : "";
    }

    /** The file name of the entry's path. */
    public String getName(final String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized void setItem(final String key, final int size, final CacheItem.Status status) {
        item(key).size = size;
        // The size is set before the status, so a statusListener that reads the entry sees the new
        // size.
        setStatus(key, status);
    }

    /** Sets the entry's status, telling statusListener when it changes. */
    public synchronized void setStatus(final String key, final CacheItem.Status status) {
        final CacheItem item = item(key);
        // Setting the same status again does not tell the listener a second time.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                // The listener runs inside this map's lock, on the calling thread.
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /** The entry's status, NONE when there is no entry. */
    public synchronized CacheItem.Status getState(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setPosition(final String key, final int position) {
        item(key).position = position;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /** True when the entry's file has been downloaded. */
    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        // Either the downloaded flag or the DOWNLOADED status is enough.
        return item != null && (item.downloaded || item.status == CacheItem.Status.DOWNLOADED);
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A copy is returned, so changing it leaves the map unchanged.
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** Writes the entries as JSON to the named file in the app's files folder. */
    synchronized void writeTo(final Context context, final String filename) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Walking the entry set does not reorder an access-ordered map, so the file lists the
            // least recently used entries first.
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("path", item.filePath)
                        .put("position", item.position)
                        .put("size", item.size));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds the entries that writeTo wrote to the named file, replacing those of the same key. */
    void readFrom(final Context context, final String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The file is read without the lock; only adding the parsed entries holds it.
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject entry = array.getJSONObject(i);
                    final CacheItem item = CacheItem.empty();
                    // valueOf throws IllegalArgumentException on an unknown status name, and that
                    // is reported as an IOException just like a JSON fault.
                    item.status = CacheItem.Status.valueOf(entry.getString("status"));
                    item.downloaded = entry.getBoolean("downloaded");
                    item.filePath = entry.getString("path");
                    item.position = entry.getInt("position");
                    item.size = entry.getInt("size");
                    // Entries are put in file order, so the last one read ends up most recently
                    // used, and past capacity the first ones read are dropped. A fault partway
                    // through keeps the entries already added.
                    items.put(entry.getString("key"), item);
                }
            }
        } catch (final JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
