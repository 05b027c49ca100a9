/*
 * Plays one local file at a time with a single MediaPlayer and runs in the foreground while
 * playing. The static playlist is replaced by onPlaylistLoaded and onPlaylistExpanded and is read
 * only to title the notification. PLAY resets and prepares the player synchronously before
 * starting it, and PAUSE pauses and drops the notification. Binding always returns null.
 */
package com.talrotix.djbadliar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the loaded track and keeps the playlist that the playlist managers hand it. While a
 * track plays, a notification shows the playlist's title and the track's.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.talrotix.djbadliar.AudioService.action.PLAY";
    static final String ACTION_PAUSE = "com.talrotix.djbadliar.AudioService.action.PAUSE";
    static final String EXTRA_PATH = "com.talrotix.djbadliar.extra.PATH";
    static final String EXTRA_TITLE = "com.talrotix.djbadliar.extra.TITLE";

    /**
     * Static, so it can be set without a service instance, and volatile, so onStartCommand reads
     * the latest value written from any thread.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // Notification channels exist only from API 26 onward; on older versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            try {
                // reset returns the player to idle, so a new data source can be set even while
                // another track is playing or paused.
                player.reset();
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
                // Read into a local once, so the null check and the title use the same playlist.
                Playlist current = playlist;
                startForeground(R.id.audio_player_notification,
                        new NotificationCompat.Builder(this, "audio_player")
                                .setContentTitle(current != null ? current.title : getString(R.string.app_name))
                                .setContentText(intent.getStringExtra(EXTRA_TITLE))
                                .setSmallIcon(android.R.drawable.ic_media_play)
                                .setOngoing(true)
                                .build());
            } catch (IOException e) {
                e.printStackTrace();
                // When the source cannot be prepared, any earlier foreground notification is
                // removed and the player is left reset.
                stopForeground(true);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (player.isPlaying()) {
                player.pause();
            }
            stopForeground(true);
        }
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
