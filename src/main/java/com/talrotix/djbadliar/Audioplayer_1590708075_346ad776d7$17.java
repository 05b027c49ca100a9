package com.talrotix.djbadliar;

final class Audioplayer_1590708075_346ad776d7$17 implements TrackInfoCallback {
    final Audioplayer_1590708075_346ad776d7 outer;
    final AudioItem item;

    Audioplayer_1590708075_346ad776d7$17(Audioplayer_1590708075_346ad776d7 activity, AudioItem audioItem) {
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
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        this.outer.fillReportForm();
        this.outer.trackInfoReady = true;
        this.outer.pausePlayback();
        this.outer.showDialog(2);
    }
}
