/*
 * Operations a bound client calls on the audio cache service: loading and switching cache index
 * files; queueing, starting, cancelling and deleting downloads; and reading or setting each item's
 * path, size, flag and status by key.
 */
package com.talrotix.djbadliar;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on the audio cache service.
 */
public interface AudioCacheManager {

    /**
     * AudioCacheMap.setStatus calls this only when the stored status actually changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    void changeCurrentFile(String filename);

    void queueLoad(String filename);

    boolean queueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemReady(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    void setItemFlag(String id, boolean isFlag);

    void setItemSize(String id, int totalBytes);

    void setItemState(String id, CacheItem.Status state);

    void setItemSizeAndState(String id, int totalBytes, CacheItem.Status state);
}
