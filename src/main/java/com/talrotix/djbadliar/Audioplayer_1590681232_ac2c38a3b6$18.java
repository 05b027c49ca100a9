package com.talrotix.djbadliar;

final class Audioplayer_1590681232_ac2c38a3b6$18 implements Runnable {
    final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;
    final AudioItem item;

    Audioplayer_1590681232_ac2c38a3b6$18(Audioplayer_1590681232_ac2c38a3b6 player, AudioItem item) {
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
