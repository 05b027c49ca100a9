/*
 * Keeps one CacheItem per track uri in a ConcurrentHashMap and persists the whole table to an
 * app-private file. Readers go through getItem, which returns a fresh empty item for unknown keys
 * without storing it. Every setter goes through obtain, which creates and stores the entry first.
 * setStatus notifies statusListener, and setPath notifies onDeleteListener after removing a
 * replaced file. save and load use the same record layout, and both stop between records once
 * their Cancellable is cancelled.
 */
package com.talrotix.djbadliar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Index of the cached tracks, keyed by each track's uri.
 */
public class AudioCacheMap {

    public interface OnDeleteListener {
        void onDelete(String uri, String fileName, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public volatile OnDeleteListener onDeleteListener;
    public volatile AudioCacheManager.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, OnDeleteListener onDeleteListener) {
        this.items = new ConcurrentHashMap<String, CacheItem>(capacity);
        this.onDeleteListener = onDeleteListener;
    }

    /**
     * Get-or-create used by every setter, so setting one field of an unknown key adds an entry
     * with the other fields at their defaults.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A null or unknown key yields a new item that is not stored, so changes made to it never
     * reach the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        // Both conditions are needed: an item marked downloaded but with an empty path is not
        // cached, and neither is an item that has a path but is not marked downloaded.
        return item.downloaded && item.path.length() > 0;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Listeners hear only real changes, so setting QUEUED twice in a row notifies once.
        if (item.status != status) {
            item.status = status;
            // Copied into a local once, so the null check and the call use the same listener even
            // if another thread clears the field in between.
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * A different earlier path loses its file, and onDeleteListener hears how that went.
     */
    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        String oldPath = item.path;
        // null is stored as the empty string, which the other methods treat as no file.
        item.path = path != null ? path : "";
        File oldFile = new File(oldPath);
        // Example: changing a.mp3 to b.mp3 deletes a.mp3. Setting a.mp3 again, or replacing a path
        // whose file is already gone, deletes nothing and tells no listener.
        if (oldPath.length() > 0 && !oldPath.equals(item.path) && oldFile.exists()) {
            boolean success = oldFile.delete();
            OnDeleteListener listener = onDeleteListener;
            if (listener != null) {
                listener.onDelete(key, oldFile.getName(), success);
            }
        }
    }

    public void addAll(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Items are copied, so later changes in other do not show up here; a key present in
            // both maps takes other's item.
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "djbadliar").getPath();
    }

    /**
     * A path in getDirectory() named after the uri's last segment that no file holds yet.
     */
    public String createPath(String uri) {
        // Example: for a uri ending in song.mp3, base is song and extension is .mp3. If song.mp3
        // exists, the loop tries song-1.mp3, then song-2.mp3, until a name is free.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "track";
        }
        // Using dot > 0 keeps a name that starts with its only dot, such as .mix, whole, giving
        // .mix-1 rather than an empty base.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Writes the whole index as the private file filename. A cancelled save leaves that file as
     * it was.
     */
    public void save(Context context, String filename, Cancellable task) throws IOException {
        // Records go to a part file first and replace filename only by rename, so a failed write
        // never leaves a half-written index under the real name.
        String partName = filename + ".part";
        DataOutputStream out = new DataOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
        File part = context.getFileStreamPath(partName);
        // A cancel discards the part file quietly; a failed rename also discards it but throws, so
        // the caller learns the index was not written.
        if (task.isCancelled() || !part.renameTo(context.getFileStreamPath(filename))) {
            part.delete();
            if (!task.isCancelled()) {
                throw new IOException("Unable to write " + filename);
            }
        }
    }

    /**
     * Reads the private file filename into this map; a missing file is a FileNotFoundException.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            int count = in.readInt();
            // A cancelled load returns normally with only the records read so far, so the caller
            // must check isCancelled itself, as AudioCacheLoader does.
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // Status.valueOf throws IllegalArgumentException for a name that is not a Status
            // constant; rethrowing it as IOException gives callers a single failure type.
            throw new IOException("Unreadable cache file " + filename, e);
        } finally {
            in.close();
        }
    }
}
