package com.talrotix.djbadliar;

/**
 * Load callback bound to one AudioItem. The result goes to the outer activity to be played.
 */
final class Audioplayer_1590708075_346ad776d7$16 implements TrackLoader.LoadCallback {
    final Audioplayer_1590708075_346ad776d7 outer;
    final AudioItem item;

    Audioplayer_1590708075_346ad776d7$16(Audioplayer_1590708075_346ad776d7 activity, AudioItem audioItem) {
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
