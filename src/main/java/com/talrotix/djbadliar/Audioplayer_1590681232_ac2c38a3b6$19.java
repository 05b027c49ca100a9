package com.talrotix.djbadliar;

import android.widget.Toast;

final class Audioplayer_1590681232_ac2c38a3b6$19 implements Runnable {
    final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;

    Audioplayer_1590681232_ac2c38a3b6$19(Audioplayer_1590681232_ac2c38a3b6 player) {
        this.audioPlayer = player;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
        this.audioPlayer.removeDialog(3);
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
