/*
 * A plain mutable record with public fields, which AudioCacheMap reads and writes directly.
 */
package com.belvevia.christmassonginstrumental;

/**
 * The cache's record of one audio file: its status, where it is stored, whether it is marked as
 * cached, and the download progress.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The defaults are non-null because AudioCacheMap.writeFile writes both status and path as
     * strings.
     */
    public Status status = Status.READY;
    public String path = "";
    public boolean marked;
    public int progress;

    /** @return an item for a file the cache knows nothing of. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
