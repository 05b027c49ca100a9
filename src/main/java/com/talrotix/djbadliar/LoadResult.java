/*
 * Carries the path of a track's cached file from TrackLoader to playback.
 */
package com.talrotix.djbadliar;

/**
 * A loaded track: its file in the audio cache.
 */
public class LoadResult {
    public final String file;

    public LoadResult(String file) {
        this.file = file;
    }
}
