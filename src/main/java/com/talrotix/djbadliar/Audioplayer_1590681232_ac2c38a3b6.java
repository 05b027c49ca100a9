package com.talrotix.djbadliar;

import android.content.Intent;

/**
 * Player screen of the 1590681232 playlist.
 */
public class Audioplayer_1590681232_ac2c38a3b6 extends PlayerActivity {

    String failedKey;
    String reportTitle;
    String reportArtist;
    String reportAlbum;
    String reportGenre;
    String reportComment;
    String reportSource;
    boolean reportRequested;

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
        return Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1590681232_ac2c38a3b6$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1590681232_ac2c38a3b6$17(this, item);
    }

    @Override
    Runnable noFileCallback(AudioItem item) {
        return new Audioplayer_1590681232_ac2c38a3b6$18(this, item);
    }

    @Override
    Runnable trackInfoErrorCallback() {
        return new Audioplayer_1590681232_ac2c38a3b6$19(this);
    }

    @Override
    String failedKey() {
        return failedKey;
    }

    @Override
    void sendReport(String comment) {
        if (reportRequested) {
            reportRequested = false;
            reportComment = comment;
            shareReport(reportTitle, reportArtist, reportAlbum, reportGenre, reportSource, reportComment);
        }
    }
}
