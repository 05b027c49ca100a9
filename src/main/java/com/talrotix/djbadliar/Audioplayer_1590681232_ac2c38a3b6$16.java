package com.talrotix.djbadliar;

/**
 * Load callback bound to one player and one AudioItem.
 */
final class Audioplayer_1590681232_ac2c38a3b6$16 implements TrackLoader.LoadCallback {
    final Audioplayer_1590681232_ac2c38a3b6 audioPlayer;
    final AudioItem item;

    Audioplayer_1590681232_ac2c38a3b6$16(Audioplayer_1590681232_ac2c38a3b6 player, AudioItem item) {
        this.audioPlayer = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // Passes the loaded result on together with the item it was requested for.
        this.audioPlayer.play(this.item, loadResult);
    }

    @Override
    public final void onStatus(String key, int errorCode) {
        // remember the key only for these two error codes
        switch (errorCode) {
        // Only error codes -3 and -1 store the key in failedKey; any other code leaves it
        // unchanged.
        case -3:
        case -1:
            this.audioPlayer.failedKey = key;
            break;
        }
    }
}
