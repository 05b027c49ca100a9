package com.talrotix.djbadliar;

/**
 * Load callback bound to one AudioItem. The result goes to the outer activity through its
 * accessor.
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
        Audioplayer_1590708075_346ad776d7.access$3300(this.outer, this.item, loadResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 keep their message
        if (i == -3 || i == -1) {
            // Every other status code leaves the previously stored message in place.
            this.outer.lastErrorMessage = str;
        }
    }
}
