/*
 * Player screen for a second fixed playlist, built like Audioplayer_1590681232_ac2c38a3b6 but
 * backed by Audioplayer_1590708075_346ad776d7_PlaylistManager, its own resources and its own field
 * names. The load callback stores failedKey. The track-info and no-file callbacks copy the item
 * and any fetched info into the track fields, fill the form, and set trackInfoReady before showing
 * dialog 2. sendReport consumes that flag and shares once.
 */
package com.talrotix.djbadliar;

import android.content.Intent;
import android.widget.Toast;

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
    /**
     * Set by both report callbacks, including NoFileCallback where no info was fetched, and
     * cleared by sendReport; true means one share is pending.
     */
    boolean trackInfoReady;

    /**
     * Same argument order as the other player screen: manager class, action prefix, playlist id,
     * title, the files, titles, descriptions and types arrays, then two names carrying this id.
     */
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
        // Static call on the manager class; this activity holds no playlist itself.
        return Audioplayer_1590708075_346ad776d7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590708075_346ad776d7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        // Each call binds a fresh callback to the item, so overlapping loads each play their own
        // track.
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
        return failedKey;
    }

    @Override
    void sendReport(String comment) {
        // A second call with no new callback in between is ignored, and its comment is not stored.
        if (trackInfoReady) {
            trackInfoReady = false;
            trackComment = comment;
            shareReport(trackTitle, trackArtist, trackAlbum, trackGenre, trackUrl, trackComment);
        }
    }

    /**
     * Load callback bound to one AudioItem. The result goes to the outer activity to be played.
     */
    static final class TrackLoadCallback implements TrackLoader.LoadCallback {
        final Audioplayer_1590708075_346ad776d7 outer;
        final AudioItem item;

        TrackLoadCallback(Audioplayer_1590708075_346ad776d7 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            this.outer.play(this.item, loadResult);
        }

        @Override
        public final void onStatus(String key, int code) {
            // Only codes -3 and -1 keep their key
            if (code == -3 || code == -1) {
                // Every other status code leaves the previously stored key in place.
                this.outer.failedKey = key;
            }
        }
    }

    /**
     * Fills the track fields from fetched info, then pauses playback and opens dialog 2.
     */
    static final class ReportTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1590708075_346ad776d7 outer;
        final AudioItem item;

        ReportTrackInfoCallback(Audioplayer_1590708075_346ad776d7 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        /**
         * A null trackInfo leaves artist, album and genre as empty strings, not null. trackInfoReady
         * is set before pausePlayback and showDialog(2) run.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            this.outer.stopWaitingForTrackInfo();
            this.outer.trackTitle = this.item.title;
            if (trackInfo != null) {
                this.outer.trackArtist = trackInfo.artist;
                this.outer.trackAlbum = trackInfo.album;
                this.outer.trackGenre = trackInfo.genre;
            } else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackGenre = "";
            }
            // Reset so a comment from a previous report does not reappear.
            this.outer.trackComment = "";
            // The source is the item's url, never anything taken from trackInfo.
            this.outer.trackUrl = this.item.url;
            this.outer.fillReportForm();
            this.outer.trackInfoReady = true;
            this.outer.pausePlayback();
            this.outer.showDialog(2);
        }
    }

    /**
     * Runs when the track has no file; the report carries only the item's title and url.
     */
    static final class NoFileCallback implements Runnable {
        final Audioplayer_1590708075_346ad776d7 outer;
        final AudioItem item;

        NoFileCallback(Audioplayer_1590708075_346ad776d7 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.stopWaitingForTrackInfo();
            // Here playback is paused before the fields are set, whereas ReportTrackInfoCallback
            // pauses after setting trackInfoReady.
            this.outer.pausePlayback();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackComment = "";
            this.outer.trackUrl = this.item.url;
            this.outer.fillReportForm();
            // Set even though no info was fetched, so sendReport still shares this item.
            this.outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Touches no report state, so trackInfoReady keeps its previous value.
     */
    static final class TrackInfoErrorCallback implements Runnable {
        final Audioplayer_1590708075_346ad776d7 outer;

        TrackInfoErrorCallback(Audioplayer_1590708075_346ad776d7 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
