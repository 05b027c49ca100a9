/*
 * Player screen for one fixed playlist. It passes its manager class, action prefix, title and
 * track-array resources to PlayerActivity, and it forwards the playlist hooks to static methods of
 * Audioplayer_1590681232_ac2c38a3b6_PlaylistManager. The nested callbacks are created per track
 * and write straight into this activity's fields. The load callback records failedKey. The
 * track-info and no-file callbacks fill the report fields and the form, set reportRequested and
 * show dialog 2. sendReport then shares that report once.
 */
package com.talrotix.djbadliar;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1590681232 playlist.
 */
public class Audioplayer_1590681232_ac2c38a3b6 extends PlayerActivity {

    /**
     * Written only by TrackLoadCallback.onStatus and read back through failedKey(); it stays null
     * until such a status arrives.
     */
    String failedKey;
    /**
     * The report fields are written by the callbacks below and passed as a group to fillReportForm
     * and shareReport.
     */
    String reportTitle;
    String reportArtist;
    String reportAlbum;
    String reportGenre;
    String reportComment;
    String reportSource;
    /**
     * Gate for sendReport: each report callback sets it and the first send clears it, so each
     * showing of dialog 2 leads to at most one share.
     */
    boolean reportRequested;

    /**
     * The four array resources are given in the order files, titles, descriptions, types, and the
     * last two arguments are names ending in this playlist's id.
     */
    public Audioplayer_1590681232_ac2c38a3b6() {
        super(Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.class,
                Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.getActionPrefix(),
                "1590681232_ac2c38a3b6", R.string.playlist_1590681232_title,
                new int[] {R.array.playlist_1590681232_files, R.array.playlist_1590681232_titles,
                        R.array.playlist_1590681232_descriptions, R.array.playlist_1590681232_types},
                "playlist_1590681232_ac2c38a3b6", "audio_cache_1590681232_ac2c38a3b6");
    }

    /** Fills the report form with this screen's report fields. */
    void fillReportForm() {
        fillReportForm(reportTitle, reportArtist, reportAlbum, reportGenre, reportSource, reportComment);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // These playlist hooks are static calls on the manager class, so this activity keeps no
        // playlist state of its own.
        return Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        // A new callback for each request binds the item, so a late result still plays the track
        // it was requested for.
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ReportTrackInfoCallback(this, item);
    }

    @Override
    Runnable noFileCallback(AudioItem item) {
        return new NoFileCallback(this, item);
    }

    @Override
    Runnable trackInfoErrorCallback() {
        return new TrackInfoErrorCallback(this);
    }

    @Override
    String failedKey() {
        // Returns null until a -3 or -1 status has arrived for some key.
        return failedKey;
    }

    @Override
    void sendReport(String comment) {
        // Example: after one callback run, the first sendReport shares with the given comment, and
        // a second call does nothing until a callback sets the flag again.
        if (reportRequested) {
            reportRequested = false;
            reportComment = comment;
            shareReport(reportTitle, reportArtist, reportAlbum, reportGenre, reportSource, reportComment);
        }
    }

    /**
     * Load callback bound to one player and one AudioItem.
     */
    static final class TrackLoadCallback implements TrackLoader.LoadCallback {
        final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;
        final AudioItem item;

        TrackLoadCallback(Audioplayer_1590681232_ac2c38a3b6 player, AudioItem item) {
            this.audioPlayer = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            // Passes the loaded result on together with the item it was requested for.
            this.audioPlayer.play(this.item, loadResult);
        }

        @Override
        public final void onStatus(String key, int errorCode) {
            // remember the key only for these two error codes
            switch (errorCode) {
            // Only error codes -3 and -1 store the key in failedKey; any other code leaves it
            // unchanged.
            case -3:
            case -1:
                this.audioPlayer.failedKey = key;
                break;
            }
        }
    }

    /**
     * Builds the report from fetched track info, or from empty strings when the info is null, then
     * opens dialog 2.
     */
    static final class ReportTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;
        final AudioItem item;

        ReportTrackInfoCallback(Audioplayer_1590681232_ac2c38a3b6 player, AudioItem item) {
            this.audioPlayer = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // Dialog 3 is removed before the report fields are filled and dialog 2 is shown.
            this.audioPlayer.removeDialog(3);
            this.audioPlayer.stopWaitingForTrackInfo();
            // Title and source always come from the bound item, never from the fetched info.
            this.audioPlayer.reportTitle = this.item.title;
            // With no track info, artist, album and genre are set to empty strings so no values from
            // an earlier report remain.
            if (ti != null) {
                this.audioPlayer.reportArtist = ti.artist;
                this.audioPlayer.reportAlbum = ti.album;
                this.audioPlayer.reportGenre = ti.genre;
            } else {
                this.audioPlayer.reportArtist = "";
                this.audioPlayer.reportAlbum = "";
                this.audioPlayer.reportGenre = "";
            }
            // Cleared so a comment from an earlier report does not appear in the form.
            this.audioPlayer.reportComment = "";
            this.audioPlayer.reportSource = this.item.url;
            this.audioPlayer.fillReportForm();
            // reportRequested is set before dialog 2 is shown.
            this.audioPlayer.reportRequested = true;
            this.audioPlayer.pausePlayback();
            this.audioPlayer.showDialog(2);
        }
    }

    static final class NoFileCallback implements Runnable {
        final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;
        final AudioItem item;

        NoFileCallback(Audioplayer_1590681232_ac2c38a3b6 player, AudioItem item) {
            this.audioPlayer = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same report setup as the track-info callback, but with empty track fields.
            this.audioPlayer.removeDialog(3);
            this.audioPlayer.stopWaitingForTrackInfo();
            // Unlike the track-info callback, pausePlayback runs here before the report fields are
            // filled.
            this.audioPlayer.pausePlayback();
            this.audioPlayer.reportTitle = this.item.title;
            this.audioPlayer.reportArtist = "";
            this.audioPlayer.reportAlbum = "";
            this.audioPlayer.reportGenre = "";
            this.audioPlayer.reportComment = "";
            this.audioPlayer.reportSource = this.item.url;
            this.audioPlayer.fillReportForm();
            this.audioPlayer.reportRequested = true;
            this.audioPlayer.showDialog(2);
        }
    }

    static final class TrackInfoErrorCallback implements Runnable {
        final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;

        TrackInfoErrorCallback(Audioplayer_1590681232_ac2c38a3b6 player) {
            this.audioPlayer = player;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3, then shows a long toast.
            this.audioPlayer.removeDialog(3);
            Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
