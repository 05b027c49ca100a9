/*
 * load stores one callback per URL key, onStatusChanged turns each cache status for that key into
 * onLoaded or an onStatus code and forgets the key once the download ends, and readTrackInfo reads
 * tags on its own thread and posts the answer to the main looper. Building a loader makes it the
 * cache's status listener.
 */
package com.talrotix.djbadliar;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads tracks through the audio cache: a cached track loads at once, any other is downloaded
 * into the cache and reported through the cache's status listener.
 */
public class TrackLoader implements AudioCacheManager.StatusListener {

    public interface LoadCallback {
        void onLoaded(LoadResult loadResult);

        /**
         * code is -1 for a failed download, -3 for a cancelled one, 0 while queued and 1 while
         * downloading.
         */
        void onStatus(String key, int code);
    }

    private final AudioCacheManager cacheManager;
    /**
     * One callback per URL; loading the same URL again replaces the earlier callback.
     */
    private final Map<String, LoadCallback> pending = new HashMap<String, LoadCallback>();
    /**
     * Bound to the main looper so readTrackInfo's results reach callers on the main thread,
     * whatever thread built the loader.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TrackLoader(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        cacheManager.setStatusListener(this);
    }

    public void load(AudioItem item, LoadCallback callback) {
        final String key = item.url;
        // The file check catches an index that says ready while the file is gone; such a track is
        // downloaded again.
        if (cacheManager.isItemReady(key) && new File(cacheManager.getFilePath(key)).exists()) {
            callback.onLoaded(new LoadResult(cacheManager.getFilePath(key)));
            return;
        }
        // Stored before queueing so a status change reported while queueDownload runs already
        // finds the callback.
        pending.put(key, callback);
        if (!cacheManager.queueDownload(key)) {
            pending.remove(key);
            // A refused queue is reported as a failed download, code -1, with nothing left
            // pending.
            callback.onStatus(key, -1);
        }
    }

    @Override
    public void onStatusChanged(String uri, CacheItem.Status status) {
        // Statuses for keys not loaded through this loader are ignored.
        LoadCallback callback = pending.get(uri);
        if (callback == null) {
            return;
        }
        // Example: load(A) queues A; QUEUED gives onStatus(A, 0), DOWNLOADING gives onStatus(A,
        // 1), and DOWNLOADED removes A and gives onLoaded with its path, so a later status for A
        // is ignored.
        switch (status) {
            case DOWNLOADED:
                pending.remove(uri);
                callback.onLoaded(new LoadResult(cacheManager.getFilePath(uri)));
                break;
            case ERROR:
                pending.remove(uri);
                callback.onStatus(uri, -1);
                break;
            case CANCELLED:
                pending.remove(uri);
                callback.onStatus(uri, -3);
                break;
            case QUEUED:
                callback.onStatus(uri, 0);
                break;
            case DOWNLOADING:
                callback.onStatus(uri, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the tags of a cached file off the main thread. The callback, or onError when the file
     * can't be read, runs on the main thread.
     */
    public void readTrackInfo(final String path, final TrackInfoCallback callback, final Runnable onError) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // setDataSource throws IllegalArgumentException for a path it can't open; that
                    // RuntimeException becomes onError on the main thread.
                    retriever.setDataSource(path);
                    final TrackInfo trackInfo = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    handler.post(onError);
                } finally {
                    try {
                        // In finally so the retriever is freed on both paths; an exception from
                        // release is dropped.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }
}
