/*
 * Receives the tags TrackLoader read, always on the main thread.
 */
package com.talrotix.djbadliar;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
