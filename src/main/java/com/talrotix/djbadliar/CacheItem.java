/*
 * Mutable record for one cached track, defaulting to an empty path, zero size, not downloaded and
 * READY. copy duplicates all four fields, so AudioCacheMap.addAll never shares items between maps.
 */
package com.talrotix.djbadliar;

/**
 * One cached track: where its file is, how large it is, whether it is downloaded, and what is
 * happening to it.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.size = size;
        item.downloaded = downloaded;
        item.status = status;
        return item;
    }
}
