/*
 * Keeps the cache's per-URI records in a concurrent map and hands out CacheItem objects for
 * callers to read. Setters create a missing entry through entry() before writing one field.
 * Getters never create one and fall back to a fresh empty item, so reading an unknown URI leaves
 * the map unchanged. mergeFrom folds another map in and deletes the files that lose a conflict.
 * readFile and writeFile keep one binary layout: a count, then for each entry the URI, status
 * name, path, marked flag and progress.
 */
package com.belvevia.christmassonginstrumental;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's map from a file's URI to its CacheItem.
 *
 * <p>Status changes are told to <code>itemListener</code>, and files that a merge deletes to
 * <code>mapListener</code>. readFile and writeFile hold the one format of the map files that the
 * cache services share.
 */
public class AudioCacheMap {

    /** Told when a merge deletes a cached file. */
    public interface MapListener {
        void onFileDeleted(String fileName, String path, boolean deleted);
    }

    /** The map that stands for "no map yet". */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * setStatus reads this field once into a local, so a listener cleared on another thread
     * between the null check and the call is not dereferenced.
     */
    public ActionSet.StatusListener itemListener;
    public MapListener mapListener;

    /** Written on the main thread while a saver may be writing it out on its own. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean hasEntry(String fromUri) {
        // Null is answered false here because ConcurrentHashMap throws on a null key.
        return fromUri != null && items.containsKey(fromUri);
    }

    /** @return true when the entry is marked as cached. */
    public boolean isCached(String fromUri) {
        // An unknown URI gets a fresh empty item, so the answer is false for it.
        return getItem(fromUri).marked;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public void setPath(String fromUri, String path) {
        // The URI must not be null: entry() looks it up in a ConcurrentHashMap, which throws on a
        // null key.
        entry(fromUri).path = path;
    }

    /** Sets the status, making the entry if there is none, and tells the item listener. */
    public void setStatus(String fromUri, CacheItem.Status status) {
        // The field is written before the listener is called, so a listener that reads the item
        // back sees the new status.
        entry(fromUri).status = status;
        ActionSet.StatusListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setMarked(String fromUri, boolean marked) {
        entry(fromUri).marked = marked;
    }

    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    /** @return the entry, or an empty item when there is none. */
    public CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        // The empty item is new on each call, so writing to it does not reach the map; to change
        // an entry, use the setters.
        return (item != null) ? item : CacheItem.empty();
    }

    /** @return the folder that downloads are stored in. */
    public String getDirectory() {
        // The path is resolved on each call, so it follows wherever external storage is at that
        // moment.
        return new File(Environment.getExternalStorageDirectory(),
                "christmassonginstrumental/audio").getAbsolutePath();
    }

    /** @return the path in the download folder named by the URI's last path segment. */
    public String getDownloadPath(String fromUri) {
        // Only the last path segment names the file. URIs ending in .../a/song.mp3 and
        // .../b/song.mp3 therefore both map to directory/song.mp3.
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Adds the entries of the other map. An entry that this map lacks, or holds unmarked while
     * the other's is marked, is taken from the other map. Where both are marked at different
     * paths, this map's entry stays and the other's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(fromUri);
            // Worked cases. Ours missing: theirs is copied in. Ours unmarked and theirs marked:
            // theirs replaces ours. Ours marked and theirs unmarked: ours stays and nothing is
            // deleted. Both marked at the same path: ours stays and the file is kept, because ours
            // points to it.
            if (ours == null || (theirs.marked && !ours.marked)) {
                // A copy is stored so that later changes to the other map's items do not reach
                // this map.
                items.put(fromUri, copy(theirs));
            } else if (theirs.marked && !Objects.equals(ours.path, theirs.path)) {
                // delete() is tried whether or not the file exists. The listener hears its result,
                // which is false when there was no file to delete.
                boolean deleted = new File(theirs.path).delete();
                if (mapListener != null) {
                    mapListener.onFileDeleted(fromUri, theirs.path, deleted);
                }
            }
        }
    }

    /**
     * Reads a map from an app file.
     * @throws java.io.FileNotFoundException when there is no such file.
     * @throws IOException when the file cannot be read.
     */
    public static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, and it leaves this method
        // unchanged. AudioCacheLoader relies on that to tell a missing file from an unreadable
        // one.
        DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // A truncated file makes readInt or readUTF throw EOFException, which is an
            // IOException, so a partly read map is never returned.
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                String fromUri = input.readUTF();
                CacheItem item = new CacheItem();
                // The fields are read in exactly the order writeFile writes them, since the format
                // carries no field tags.
                item.status = CacheItem.Status.valueOf(input.readUTF());
                item.path = input.readUTF();
                item.marked = input.readBoolean();
                item.progress = input.readInt();
                map.items.put(fromUri, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            // An unknown status name.
            throw new IOException(e);
        } finally {
            input.close();
        }
    }

    /** Writes this map to an app file, replacing its contents. */
    public void writeFile(Context context, String fileName) throws IOException {
        // The items are copied first, so the count written matches the entries written even if
        // another thread adds an entry during the write.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            output.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                output.writeUTF(entry.getKey());
                // writeUTF throws NullPointerException on null, so every item needs a non-null
                // status and path; CacheItem's defaults meet this.
                output.writeUTF(item.status.name());
                output.writeUTF(item.path);
                output.writeBoolean(item.marked);
                output.writeInt(item.progress);
            }
        } finally {
            output.close();
        }
    }

    /**
     * Creates and stores a default item for an unknown URI, so that each setter writes into the
     * item the map holds.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Copies field by field, so the stored item is not shared with the source map.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.status = item.status;
        result.path = item.path;
        result.marked = item.marked;
        result.progress = item.progress;
        return result;
    }
}
