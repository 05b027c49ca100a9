/*
 * Runs a background service that, for a SET_DOWNLOADED request, loads a saved AudioCacheMap from a
 * named file, marks one key as downloaded at a given path, and writes the whole map back,
 * reporting SAVED, CANCELLED or ERROR through local broadcasts. onStartCommand runs on the main
 * thread; on Android O and later it first puts the service in the foreground, and for a CANCEL
 * action it cancels whatever Cancellable the volatile task field holds, then stops the service.
 * onHandleIntent handles requests one at a time on the worker thread and installs a fresh
 * CancelFlag before the load and before the save. onDestroy also cancels any flag still held.
 */
package com.talrotix.djbadliar;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Uses the same notification id and channel id as AudioCacheSaver, so both services post into
     * one channel and share one notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    
    /**
     * Tracks whether startForeground was called, so onHandleIntent and onDestroy only leave
     * foreground state that was entered.
     */
    private boolean foreground;
    /**
     * Written on the worker thread and read from the main thread by onStartCommand and onDestroy,
     * hence volatile; null whenever no load or save can currently be cancelled.
     */
    private volatile Cancellable task;
    
    private LocalBroadcastManager broadcastManager;
    
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }
    
    /**
     * Copies the request's extras so receivers can match the cancellation to the file, key and
     * path they asked for.
     */
    private void sendCancelledBroadcast(Intent intent){
        Intent broadcast = new Intent();
        broadcast.setAction("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Uses putExtras(Intent), which copies the request's extras as well.
     */
    private void sendErrorBroadcast(Intent intent){
        Intent broadcast = new Intent();
        broadcast.setAction("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The channel must exist before onStartCommand posts its foreground notification on Android O
     * and later; it is low importance and shows no badge, lights, vibration or lock-screen
     * content.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    this.getString(R.string.audio_manager_notification_channel), 
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    
    /**
     * Cancelling here lets a load or save that is still running on the worker see its flag and
     * stop.
     */
    @Override
    public void onDestroy(){
        if (task != null){
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips all work; only the foreground cleanup at the end runs.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talrotix.djbadliar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.talrotix.djbadliar.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-null and non-empty, otherwise an ERROR
                // broadcast is sent and nothing is loaded or saved.
                if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
                    final String key = intent.getStringExtra("com.talrotix.djbadliar.extra.KEY");
                    if ((key != null) && (key.length() > 0)) {
                        final String path = intent.getStringExtra("com.talrotix.djbadliar.extra.PATH");
                        if ((path != null) && (path.length() > 0)) {
                            // set downloaded
                            // load the saved cache map from disk
                            AudioCacheMap audioCache = new AudioCacheMap();
                            // The flag is installed before loading so that a CANCEL arriving
                            // during the load reaches it.
                            task = new CancelFlag();
                            boolean proceed = false;
                            try {
                                audioCache.load(this, audioCacheFilename, task);
                                proceed = true;
                                // A cancelled load sends CANCELLED and skips the update; clearing
                                // task afterwards means a CANCEL that arrives before the save has
                                // nothing to cancel.
                                if (task != null){
                                    if (task.isCancelled()){
                                        // cancelled
                                        sendCancelledBroadcast(intent);
                                        proceed = false;
                                    } 
                                }
                                task = null;
                            } catch (FileNotFoundException e) {
                                // no saved cache file yet, continue with the empty map
                                proceed = true;
                            }catch (IOException e) {
                                // Any I/O failure other than a missing file sends ERROR and leaves
                                // the saved map untouched.
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                proceed = false;
                                task = null;
                            }
                            // All three setters act on the same key, and the save below writes the
                            // whole map back, so other entries loaded from the file are kept.
                            if (proceed){
                                audioCache.setPath(key, path);
                                audioCache.setDownloaded(key, true);
                                audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                                // save to disk
                                if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
                                    // A new flag is used so a cancel from the load phase cannot
                                    // carry over to the save. The worker keeps its own reference,
                                    // since onDestroy may clear the field meanwhile.
                                    final Cancellable saveTask = new CancelFlag();
                                    task = saveTask;
                                    try {
                                        audioCache.save(this, audioCacheFilename, saveTask);
                                        // A cancelled save sends CANCELLED and clears proceed, so
                                        // SAVED is not sent as well.
                                        if (saveTask.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                            proceed = false;
                                        } else {
                                            // Cleared only after a completed save, so a later
                                            // CANCEL does not touch a finished flag.
                                            task = null;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        sendErrorBroadcast(intent);
                                        proceed = false;
                                    }
                                    // Example: FILENAME, KEY and PATH are all non-empty and the
                                    // file does not exist yet, so the map starts empty, gains the
                                    // key with its path and DOWNLOADED status, is saved, and
                                    // exactly one SAVED broadcast carrying the request's extras is
                                    // sent.
                                    if (proceed){
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.talrotix.djbadliar.AudioCacheUpdater.broadcast.SAVED");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null)
                                            broadcast.putExtras(intent.getExtras());
                                        broadcastManager.sendBroadcast(broadcast);
                                    }
                                }else {
                                    sendErrorBroadcast(intent);
                                }
                            }
                        }else {
                            sendErrorBroadcast(intent);
                        }
                    }else {
                        sendErrorBroadcast(intent);
                    }
                }else {
                    sendErrorBroadcast(intent);
                }
            }else if ("com.talrotix.djbadliar.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Runs after every request, including CANCEL and a null intent, so the saving notification
        // is removed once the worker finishes with this intent.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
    
    /**
     * Starts this service to perform action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every non-null intent, including a CANCEL, first puts the service in the foreground on
        // Android O and later; a CANCEL then leaves it again straight away.
        if (null != intent) {
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                final Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.talrotix.djbadliar.AudioCacheUpdater.action.CANCEL")){
                    // Reads the field once, because the worker thread may set it to null between
                    // the check and the call.
                    final Cancellable running = task;
                    if (running != null)
                        running.cancel();
                    stopForeground(true);
                    foreground = false;
                    // stopSelf without a start id asks the service to stop even if other requests
                    // are still queued.
                    stopSelf();
                    // The CANCEL intent is still queued here, and onHandleIntent takes no action
                    // on it.
                    return super.onStartCommand(intent, flags, startId);
                }
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread and returns its
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
