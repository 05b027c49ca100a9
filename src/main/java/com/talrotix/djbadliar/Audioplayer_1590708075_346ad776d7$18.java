package com.talrotix.djbadliar;

final class Audioplayer_1590708075_346ad776d7$18 implements Runnable {
    final Audioplayer_1590708075_346ad776d7 outer;
    final AudioItem item;

    Audioplayer_1590708075_346ad776d7$18(Audioplayer_1590708075_346ad776d7 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopWaitingForTrackInfo();
        this.outer.pausePlayback();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        this.outer.fillReportForm();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
