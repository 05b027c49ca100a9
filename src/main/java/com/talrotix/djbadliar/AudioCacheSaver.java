package com.talrotix.djbadliar;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Shares this notification id and channel id with AudioCacheUpdater, so both services post
     * their saving notification under the same values.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    
    /**
     * Set on the main thread in onStartCommand and cleared on the worker thread after each intent.
     */
    private boolean foreground;
    /**
     * Holds the cancel flag of the running save so a CANCEL start or onDestroy can stop it
     * partway.
     */
    private volatile Cancellable task;
    
    private LocalBroadcastManager broadcastManager;
    
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }
    
    @Override
    public void onCreate(){
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so on older versions nothing is created
        // here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    this.getString(R.string.audio_manager_notification_channel), 
                    NotificationManager.IMPORTANCE_LOW);
            // Keeps the saving notice quiet: hidden on the lock screen, with no badge, lights or
            // vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    
    @Override
    public void onDestroy(){
        // Cancels a save still running so it does not keep writing after the service is gone.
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
        // CANCEL is acted on in onStartCommand and only ends the queue step here.
        if ("com.talrotix.djbadliar.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The same filename picks the in-memory cache and names the file it is saved to.
        String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        
        boolean success = false;
        // A missing cache or a null or empty filename skips the save and ends in the ERROR
        // broadcast.
        if ((audioCache != null) && (filename != null) && (filename.length() > 0)) {
            // The worker keeps its own reference, since onDestroy may clear the field meanwhile.
            final Cancellable saveTask = new CancelFlag();
            task = saveTask;
            try {
                audioCache.save(this, filename, saveTask);
                // A cancelled save also sets success, so only CANCELLED is sent and ERROR is not
                // sent as well.
                if (saveTask.isCancelled()) {
                    success = true;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.talrotix.djbadliar.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request extras lets receivers match the broadcast to their
                    // request.
                    if (intent != null)
                        broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                }else {
                    success = true;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.talrotix.djbadliar.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                }
            }catch (IOException e) {
                // An IOException leaves success false, so the ERROR broadcast below follows.
                e.printStackTrace();
            }
        }
        if (!success) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.talrotix.djbadliar.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent);
            broadcastManager.sendBroadcast(broadcast);
        }
        // Foreground is dropped after every intent; onStartCommand raises it again for the next
        // start.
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
        if (null != intent) {
            
            // The notification is posted before the action is checked, so a CANCEL start also goes
            // to the foreground first.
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
                // CANCEL is acted on here on the main thread because onHandleIntent would only see
                // it after the current save has finished.
                if (action.equals("com.talrotix.djbadliar.AudioCacheSaver.action.CANCEL")){
                    if (task != null)
                        task.cancel();
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                    // super still queues this intent, and onHandleIntent then does nothing with it.
                    return super.onStartCommand(intent, flags, startId);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
