/*
 * Keeps a map of audio download entries keyed by URI for one current cache file, and drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through intents
 * while four inner receivers, registered in onCreate, turn their local broadcasts back into status
 * changes and broadcasts of its own. Cache maps are also kept in a static table keyed by cache
 * filename, which outlives a service instance; a map is registered there before a save starts and
 * when a load is requested. Starting a download counts one active download and puts the service in
 * the foreground. Each downloader or updater reply for a pending item counts one down, and
 * reaching zero saves the map if it changed and leaves the foreground. Switching files saves the
 * old map and loads the new one, while queueLoad asks the loader for another file whose LOADED
 * reply merges that map into the current one and deletes its file.
 */
package com.talrotix.djbadliar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public AudioCacheManager methods work on currentCache. After onDestroy sets it to null, the
 * getters return empty or false values and the setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per started download in showForegroundNotification and lowered by each
     * downloader or updater reply for a pending URI. It is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver; // to track currently updating items
    private FileDownloaderReceiver downloaderReceiver; // to track currently downloading items
    private AudioCacheSaverReceiver saverReceiver; // to save cache to disk
    private AudioCacheLoaderReceiver loaderReceiver; // loads cache
    /**
     * Filename of the save in flight, or "" for none. Saver replies for any other name are
     * ignored, and startSaver will not start a second save of this same name.
     */
    private String savingFile;
    /**
     * Filename of the load started by loadFile, or "" for none. Non-merge loader replies are
     * matched against it, and loadFile will not repeat a request for this name while it is set.
     */
    private String loadingFile;
    /**
     * "" means no file chosen yet. changeCurrentFile then merges the entries collected so far into
     * the first file selected.
     */
    private String currentFile = "";
    /**
     * When non-empty, this file is loaded as soon as the saver reports on the save in flight. It
     * is cleared when that load is requested or finishes.
     */
    private String pendingFile = "";
    /**
     * URIs whose download was started or reported as DOWNLOADING. It is created on first use and
     * set back to null once emptied, so null means none; download() returns early for any URI in
     * it.
     */
    private Set<String> pendingDownloads;


    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Static and shared by every instance in the process. It is created as a ConcurrentHashMap on
     * the first registration and is null before that, which getCache treats as "not registered".
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Set by every status change and by successful loads; isSaveNeeded compares it with
     * lastSaveTime.
     */
    private long lastAccessTime;
    /**
     * Set only when the saver reports SAVED for savingFile. Example: a status change at 5000 ms
     * after a save at 4000 ms makes isSaveNeeded true until the next SAVED.
     */
    private long lastSaveTime;

    /**
     * Called once per started download. Repeated startForeground calls with the same id replace
     * the notification, but each one still adds to activeDownloads.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        // show a foreground service to prevent service being automatically terminated
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, but works on the given instance. It returns false for a null or empty name, for the
     * instance's own currentFile, or when no map is registered under filename. Otherwise that
     * registered map becomes currentCache after absorbing the old current entries. It is
     * registered under currentFile and dropped from the table under its own name, and its file on
     * disk is deleted. Example: with currentFile "a" and "b" loaded, "b"'s map takes "a"'s
     * entries, is stored under "a", and "b" disappears from the table.
     */
    private static boolean mergeAndDelete(AudioCacheService instance, final String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(instance.currentFile))
            return false;
        // reuse the prior cache
        final AudioCacheMap oldCache = AudioCacheService.getCache(filename);
        if (oldCache == null)
            return false;
        if (oldCache != null) {
            // from here on out we'll use the old cache
            oldCache.onDeleteListener = instance.fileDeleteListener;
            oldCache.statusListener = instance.statusListener;
            // The identity check keeps a map from adding its own entries to itself.
            if (oldCache != instance.currentCache && instance.currentCache != null) {
                oldCache.addAll(instance.currentCache);
            }
            instance.currentCache = oldCache;
            // From here the table entry for currentFile points at the merged map.
            AudioCacheService.registerCache(instance.currentFile, instance.currentCache);
        }

        // delete the merged cache file
        File f = instance.getFileStreamPath(filename);
        final String id = f.getAbsolutePath();
        if (f.exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean success) {
                    // nothing to do once the file is gone
                }
            }).execute(id);
        }
        // Marking the name as not found makes a later queueLoad skip it, since its file is being
        // deleted.
        AudioCacheService.markNotFound(instance, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Built once and reused, so text and progress set by the PROGRESS handler carry into later
     * builds until they are overwritten; download() resets only the content text. The
     * "audio_cache" id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Forwards a map's file-delete outcome as a DELETED broadcast or an ERROR broadcast with a
     * message. Every map this service adopts is wired to it.
     */
    private AudioCacheMap.OnDeleteListener fileDeleteListener = new AudioCacheMap.OnDeleteListener() {
        @Override
        public void onDelete(String uri, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(uri, fileName);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Field initializers run in textual order, so fileDeleteListener above is already set here;
     * moving this line above it would pass null. onCreate keeps this map unless it is null or
     * AudioCacheMap.EMPTY, and then attaches statusListener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);

    /**
     * Each status change marks the cache as touched, which makes isSaveNeeded true. It then
     * broadcasts the change and passes it to the optional external listener, which may be null.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastAccessTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Null for a null or empty name, and before anything has been registered.
     */
    public static AudioCacheMap getCache(final String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * A null cache removes the entry. A null or empty filename is ignored altogether.
     */
    public static void registerCache(final String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                    return;
                }
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. A save for a
     * different name replaces savingFile, so only the newest save's reply is acted on.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null
                && filename.length() > 0
                && cache != null
                && !filename.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is put in the static table under the name before the saver is started.
            // startForegroundService is used, and on Android O and later that service has to call
            // startForeground soon after it starts.
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.talrotix.djbadliar.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * No MERGE_AND_DELETE extra is sent, so the LOADED reply takes the setCurrent branch of the
     * loader receiver, and only while the name is still currentFile. loadingFile is cleared by
     * that reply or by a CANCELLED, FILE_NOT_FOUND or ERROR reply for the same name.
     */
    void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talrotix.djbadliar.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Writes a "notfound_" + filename flag into the private "AudioCacheService" preferences, which
     * queueLoad reads. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences savedValues = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes filename the current cache file. With no registered cache, a new map (with merge,
     * holding the current entries) is registered at once and requested from the loader; the
     * loader's LOADED reply calls back in here with merge set. A registered cache is reused and rewired to this service's listeners. With merge,
     * it first absorbs the entries of the cache it replaces.
     */
    private void setCurrent(final String filename, final boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            // A fresh map replaces the current one here. The previous map is kept only in the
            // static table, if it was registered.
            currentCache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
            if (merge && previous != null) {
                currentCache.addAll(previous);
            }
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, currentCache);
            // The loader fills the file's entries later. Its LOADED reply calls
            // setCurrent(filename, true) again, finds the map registered just above, and if that
            // map is still currentCache only reattaches the listeners.
            loadFile(filename);
        } else {
            cache.onDeleteListener = fileDeleteListener;
            cache.statusListener = statusListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.addAll(currentCache);
            }
            currentCache = cache;
        }
        // Set after the load request, but before the asynchronous LOADED reply can arrive. The
        // reply is applied only if this still names the loaded file.
        currentFile = filename;
    }

    /**
     * Saves the current map under currentFile only when something changed since the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * True when a status change or load happened after the last SAVED reply. Both times start at
     * 0, so this is false until something is touched.
     */
    private boolean isSaveNeeded() {
        return lastAccessTime > lastSaveTime;
    }

    /**
     * Expects a non-null filename, because length() is called on it. It skips names flagged as not
     * found and the current file. The MERGE_AND_DELETE extra sends the loader's reply to
     * mergeAndDelete, and loadingFile is not set here, so this load does not block or get confused
     * with loadFile requests.
     */
    public void queueLoad(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences savedValues = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (savedValues != null) {
                    notFound = savedValues.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.talrotix.djbadliar.extra.FILENAME", filename);
                intent.putExtra("com.talrotix.djbadliar.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Expects a non-null filename. Example: with currentFile "" and a new name, setCurrent(name,
     * true) keeps the entries collected before any file was chosen. With currentFile "old",
     * "old"'s map is registered and saved first, and then the new file is set without merging.
     */
    public void changeCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    // no change
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                // save the current cache before switching
                registerCache(currentFile, currentCache);
                startSaver(currentFile, currentCache);
            }
            // Also reached when currentCache is null, which switches files without saving
            // anything.
            setCurrent(filename, false);
        }
    }

    /**
     * Each setter does nothing when there is no current map, for example after onDestroy.
     */
    public void setItemFlag(final String id, boolean isFlag) {
        if (currentCache != null) {
            currentCache.setDownloaded(id, isFlag);
        }
    }

    public void setItemSize(final String id, int totalBytes) {
        if (currentCache != null) {
            currentCache.setSize(id, totalBytes);
        }
    }

    public void setItemState(final String id, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setStatus(id, state);
        }
    }

    public void setItemSizeAndState(final String id, int totalBytes, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(id, totalBytes, state);
        }
    }

    /**
     * False for a null URI or an empty set.
     */
    boolean isPendingDownload(final String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * The ArraySet ignores duplicates, so a DOWNLOADING reply for a URI already queued here does
     * not add it twice.
     */
    private void trackPendingDownload(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Plain download: the cached copy is reused if present, and there is no autoplay.
     */
    public boolean queueDownload(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file exists (status READY,
     * ALREADY_IN_CACHE broadcast), or when a download was started. It returns false for a null or
     * empty URI, a null currentCache, or storage that is not available. The overwrite argument
     * only decides whether the cached-copy check is skipped.
     */
    public boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true; // already pending download
        }

        if (currentCache != null && uri != null && uri.length() > 0) {
            // An entry marked cached whose file is missing falls through and is downloaded again.
            if (!overwrite && currentCache.isCached(uri)) {
                String toPath = currentCache.getPath(uri);
                if (new File(toPath).exists()) {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    return true; // already exists / done
                }
            }
            if (StorageHelper.isAvailable()) {
                // show a foreground service to prevent service being automatically terminated;
                // each reply to the download below counts it down again
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                // The mkdirs result is not checked; an existing directory is fine.
                new File(currentCache.getDirectory()).mkdirs();
                // The target path is stored in the entry before the intent is built, so the
                // TO_PATH extra and later getPath calls agree.
                String toPath = currentCache.createPath(uri);
                currentCache.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.talrotix.djbadliar.extra.FROM_URI", uri);
                intent.putExtra("com.talrotix.djbadliar.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.talrotix.djbadliar.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.talrotix.djbadliar.extra.AUTOPLAY", autoplay);
                // The receiver compares this name with currentFile to tell whether a reply belongs
                // to the file that was current when the download began.
                intent.putExtra("com.talrotix.djbadliar.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.talrotix.djbadliar.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.talrotix.djbadliar.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.talrotix.djbadliar.extra.OVERWRITE", false);
                ArrayList<String> blackListMimeType = new ArrayList<String>();
                blackListMimeType.add("text/html");
                intent.putStringArrayListExtra("com.talrotix.djbadliar.extra.UNACCEPTABLE_MIME_TYPES", blackListMimeType);
                startService(intent);
                // Tracked after the start, so a repeated call for the same URI returns true at the
                // top without a second download.
                trackPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Only entries in QUEUED or DOWNLOADING state send a cancel. Status and counters change only
     * when the downloader's CANCELLED reply arrives.
     */
    public void cancelDownload(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.Status state = currentCache.getStatus(uri);
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.talrotix.djbadliar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.talrotix.djbadliar.extra.FROM_URI", uri);
                intent.putExtra("com.talrotix.djbadliar.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.talrotix.djbadliar.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the entry is cached, even if the path is
     * empty or the delete fails later; the outcome is broadcast from the callback. If the file is
     * already gone, the entry is reset at once without any broadcast.
     */
    public boolean deleteCachedFile(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (StorageHelper.isAvailable() && currentCache.isCached(uri)) {
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                // After a successful delete the entry stays in the map, marked not
                                // downloaded and READY again.
                                if (success) {
                                    currentCache.setDownloaded(uri, false);
                                    currentCache.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })
                                .execute(path);
                    } else {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each getter falls back to an empty item, false or "" when there is no current map.
     */
    public CacheItem getItem(final String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public boolean hasItem(final String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    public boolean isItemReady(final String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    public String getFilePath(final String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }


    public String getFileName(final String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    /**
     * A single external listener that receives every status change after the broadcast. Setting it
     * again replaces it, and null clears it.
     */
    private AudioCacheManager.StatusListener listener;

    public void setStatusListener(AudioCacheManager.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * The status is sent by enum name, so receivers compare it against CacheItem.Status names.
     * localBroadcastManager is only set in onCreate.
     */
    void broadcastStatus(final String key, final CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.talrotix.djbadliar.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.talrotix.djbadliar.extra.STATUS", status.name());
        i.putExtra("com.talrotix.djbadliar.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by download() when a cached file already exists, in place of starting a download.
     */
    private void broadcastAlreadyInCache(final String uriPath, final String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.talrotix.djbadliar.extra.FROM_URI", uriPath);
        localIntent.putExtra("com.talrotix.djbadliar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used both for downloads into the current map and, through the updater receiver, for
     * downloads recorded in another cache file.
     */
    void broadcastDownloaded(final String uriPath, final String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.talrotix.djbadliar.extra.FROM_URI", uriPath);
        localIntent.putExtra("com.talrotix.djbadliar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a file is deleted, either through deleteCachedFile or a map's delete listener.
     */
    void broadcastDeleted(final String uriPath, final String contentPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.talrotix.djbadliar.extra.FROM_URI", uriPath);
        localIntent.putExtra("com.talrotix.djbadliar.extra.TO_PATH", contentPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a plain load or a successful merge.
     */
    void broadcastLoaded(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.talrotix.djbadliar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by the saver and loader receivers; the extra holds the cache filename.
     */
    void broadcastCancelled(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.talrotix.djbadliar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Error broadcast with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrotix.djbadliar.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast that carries a readable message and the related URI or filename.
     */
    void broadcastErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrotix.djbadliar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.talrotix.djbadliar.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Получить менеджер локальных широковещательных сообщений
        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. Low importance with no lights,
        // vibration or badge keeps download progress quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a private one, so status listeners are never
        // attached to AudioCacheMap.EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
        }

        currentCache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null check, and each handles only the
        // actions in its filter.
        if (null == downloaderReceiver) {
            IntentFilter statusFilter = new IntentFilter("com.talrotix.djbadliar.FileDownloader.broadcast.DOWNLOADED");
            statusFilter.addAction("com.talrotix.djbadliar.FileDownloader.broadcast.DOWNLOADING");
            statusFilter.addAction("com.talrotix.djbadliar.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.talrotix.djbadliar.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.talrotix.djbadliar.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, statusFilter);

        }

        if (null == saverReceiver) {
            IntentFilter statusFilter = new IntentFilter("com.talrotix.djbadliar.AudioCacheSaver.broadcast.SAVED");
            statusFilter.addAction("com.talrotix.djbadliar.AudioCacheSaver.broadcast.CANCELLED");
            statusFilter.addAction("com.talrotix.djbadliar.AudioCacheSaver.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, statusFilter);
                // Starts with no save or load in flight, so the dedup checks in startSaver and
                // loadFile do not block the first request.
                savingFile = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter statusFilter = new IntentFilter("com.talrotix.djbadliar.AudioCacheLoader.broadcast.LOADED");
            statusFilter.addAction("com.talrotix.djbadliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusFilter.addAction("com.talrotix.djbadliar.AudioCacheLoader.broadcast.CANCELLED");
            statusFilter.addAction("com.talrotix.djbadliar.AudioCacheLoader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, statusFilter);
                loadingFile = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies to the final save are not handled by this
     * instance. savingFile is cleared before saveIfChanged, so startSaver is not blocked by an
     * earlier save of the same name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // The map may still be held in the static table, so it is detached from this service's
        // listeners before the reference is dropped.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.onDeleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects an intent with an action, because getAction() is dereferenced. START_NOT_STICKY
     * means the system does not recreate a killed service unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.talrotix.djbadliar.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.talrotix.djbadliar.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
            // A missing SAVE_CACHE name falls back to currentFile. If both are empty, startSaver
            // ignores the call.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save runs only if isSaveNeeded; without it the save runs
            // every time.
            if (!intent.getBooleanExtra("com.talrotix.djbadliar.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.talrotix.djbadliar.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
            // Uses the same fallback to currentFile as saving. loadFile ignores an empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.talrotix.djbadliar.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.talrotix.djbadliar.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talrotix.djbadliar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talrotix.djbadliar.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrotix.djbadliar.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.talrotix.djbadliar.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves currentCache under the given name, even when that name differs from currentFile.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Handles FileDownloader replies. A reply is applied when it belongs to the current file
     * (isCurrent), or when its URI is an entry of the current map even if it was started for
     * another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = filename != null && filename.equals(currentFile);
            if ("com.talrotix.djbadliar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
                // Example: a reply tagged with cache file "b" while "a" is current is still
                // applied if the URI is a key in "a"'s map.
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
                    final String filepath = intent.getStringExtra("com.talrotix.djbadliar.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    trackPendingDownload(uri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.talrotix.djbadliar.extra.FROM_URI", uri);
                    localIntent.putExtra("com.talrotix.djbadliar.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            if ("com.talrotix.djbadliar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.contains(uri)) {
                        final String filepath = intent.getStringExtra("com.talrotix.djbadliar.extra.TO_PATH");
                        // The entry is marked downloaded and set to DOWNLOADED before any autoplay
                        // intent is sent.
                        currentCache.setDownloaded(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.talrotix.djbadliar.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrotix.djbadliar.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send(); // autoplay track
                                } catch (PendingIntent.CanceledException canceled) {
                                }
                            }
                        }
                        // Read before the URI is removed below; otherwise the count-down further
                        // on would be skipped.
                        boolean isPending = isCurrent || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, filepath);
                        // Only downloads counted on start are counted down, which keeps
                        // activeDownloads in step with the foreground notification.
                        if (isPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Replies for another cache file are forwarded to AudioCacheUpdater with all
                    // original extras, including the autoplay ones, plus the file, key and path.
                    // The updater's reply then reaches AudioCacheUpdaterReceiver. This can run as
                    // well as the block above when the URI is also in the current map.
                    if (!isCurrent) {
                        final String filepath = intent.getStringExtra("com.talrotix.djbadliar.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && filepath != null && !filepath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.talrotix.djbadliar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.talrotix.djbadliar.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.talrotix.djbadliar.extra.KEY", uri);
                            updaterIntent.putExtra("com.talrotix.djbadliar.extra.PATH", filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.talrotix.djbadliar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
                    long progressBytes = intent.getLongExtra("com.talrotix.djbadliar.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.talrotix.djbadliar.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.talrotix.djbadliar.extra.TO_PATH");
                    int offsetPoint = -1;
                    String contentText = "";
                    // Example: "/music/set/track.mp3" becomes "track.mp3". A backslash is tried
                    // when there is no slash, and a path with neither is shown whole.
                    if (filepath != null) {
                        // show only the file name, without its directory
                        contentText = filepath;
                        offsetPoint = contentText.lastIndexOf('/');
                        if (offsetPoint < 0){
                            offsetPoint = contentText.lastIndexOf('\\');
                        }
                        if (offsetPoint >= 0) {
                            contentText = contentText.substring(offsetPoint+1);
                        }
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(contentText)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                    // Uses the same id as the foreground notification, so the progress replaces it
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.talrotix.djbadliar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
                    // The entry is marked CANCELLED, and the active count drops only for downloads
                    // counted on start.
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    boolean isPending = isCurrent || isPendingDownload(uri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.talrotix.djbadliar.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
                    // The entry is marked ERROR. A non-empty message from the downloader is
                    // rebroadcast, and otherwise the plain error broadcast is sent.
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.talrotix.djbadliar.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.talrotix.djbadliar.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    boolean isPending = isCurrent || isPendingDownload(uri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies only for the name in savingFile. Each outcome frees savingFile and
     * starts a load of pendingFile if one is waiting. Only SAVED updates lastSaveTime, so after
     * CANCELLED or ERROR isSaveNeeded stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrotix.djbadliar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // loadFile clears pendingFile only when it actually starts a load.
                        // Clearing it here also covers the case where that name was already
                        // loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.talrotix.djbadliar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.talrotix.djbadliar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Loader replies with MERGE_AND_DELETE come from queueLoad; the others come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrotix.djbadliar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.talrotix.djbadliar.extra.MERGE_AND_DELETE", false)) {
                        // The loaded broadcast and access time are updated only when the merge
                        // actually took place.
                        if (mergeAndDelete(AudioCacheService.this, filename)) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With merge true, if the loader registered a different map under this
                        // name, that map takes in the current entries and becomes current.
                        setCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.talrotix.djbadliar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.talrotix.djbadliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
                // A merge request for a missing file is only recorded, so queueLoad will not ask
                // for that name again. No error is broadcast.
                if (intent.getBooleanExtra("com.talrotix.djbadliar.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.talrotix.djbadliar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
                // Errors from merge requests are ignored; only the load in loadingFile reports an
                // error.
                if (!intent.getBooleanExtra("com.talrotix.djbadliar.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that finished for a
     * cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.talrotix.djbadliar.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filepath = intent.getStringExtra("com.talrotix.djbadliar.extra.PATH");
                    // The AUTOPLAY and AUTOPLAY_INTENT extras come from the downloader reply,
                    // copied into the updater intent with putExtras.
                    if (intent.getBooleanExtra("com.talrotix.djbadliar.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrotix.djbadliar.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send(); // autoplay track
                            } catch (PendingIntent.CanceledException canceled) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key is pending, but only pending
                    // keys lower the active count.
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filepath);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.talrotix.djbadliar.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases the pending key and its count; no broadcast
                    // is sent.
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.talrotix.djbadliar.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An update error is handled like a cancellation here, with no error
                    // broadcast.
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Sent from the saver receiver once the saver confirms the file in savingFile.
     */
    void broadcastSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.talrotix.djbadliar.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.talrotix.djbadliar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

}
