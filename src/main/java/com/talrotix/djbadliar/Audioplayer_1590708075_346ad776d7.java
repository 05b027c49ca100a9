package com.talrotix.djbadliar;

import android.content.Intent;

/**
 * Player screen of the 1590708075 playlist.
 */
public class Audioplayer_1590708075_346ad776d7 extends PlayerActivity {

    String failedKey;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoReady;

    public Audioplayer_1590708075_346ad776d7() {
        super(Audioplayer_1590708075_346ad776d7_PlaylistManager.class,
                Audioplayer_1590708075_346ad776d7_PlaylistManager.getActionPrefix(),
                "1590708075_346ad776d7", R.string.playlist_1590708075_title,
                new int[] {R.array.playlist_1590708075_files, R.array.playlist_1590708075_titles,
                        R.array.playlist_1590708075_descriptions, R.array.playlist_1590708075_types},
                "playlist_1590708075_346ad776d7", "audio_cache_1590708075_346ad776d7");
    }

    /** Fills the report form with this screen's report fields. */
    void fillReportForm() {
        fillReportForm(trackTitle, trackArtist, trackAlbum, trackGenre, trackUrl, trackComment);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590708075_346ad776d7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1590708075_346ad776d7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590708075_346ad776d7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1590708075_346ad776d7$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1590708075_346ad776d7$17(this, item);
    }

    @Override
    Runnable noFileCallback(AudioItem item) {
        return new Audioplayer_1590708075_346ad776d7$18(this, item);
    }

    @Override
    Runnable trackInfoErrorCallback() {
        return new Audioplayer_1590708075_346ad776d7$19(this);
    }

    @Override
    String failedKey() {
        return failedKey;
    }

    @Override
    void sendReport(String comment) {
        if (trackInfoReady) {
            trackInfoReady = false;
            trackComment = comment;
            shareReport(trackTitle, trackArtist, trackAlbum, trackGenre, trackUrl, trackComment);
        }
    }
}
