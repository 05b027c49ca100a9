package com.talrotix.djbadliar;

import android.widget.Toast;

final class Audioplayer_1590708075_346ad776d7$19 implements Runnable {
    final Audioplayer_1590708075_346ad776d7 outer;

    Audioplayer_1590708075_346ad776d7$19(Audioplayer_1590708075_346ad776d7 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
