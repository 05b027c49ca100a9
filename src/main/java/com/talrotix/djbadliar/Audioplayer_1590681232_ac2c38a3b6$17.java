package com.talrotix.djbadliar;

final class Audioplayer_1590681232_ac2c38a3b6$17 implements TrackInfoCallback {
    final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;
    final AudioItem item;

    Audioplayer_1590681232_ac2c38a3b6$17(Audioplayer_1590681232_ac2c38a3b6 player, AudioItem item) {
        this.audioPlayer = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before the report fields are filled and dialog 2 is shown.
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.stopWaitingForTrackInfo();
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
        this.audioPlayer.reportComment = "";
        this.audioPlayer.reportSource = this.item.url;
        this.audioPlayer.fillReportForm();
        // reportRequested is set before dialog 2 is shown.
        this.audioPlayer.reportRequested = true;
        this.audioPlayer.pausePlayback();
        this.audioPlayer.showDialog(2);
    }
}
