/*
 * Holds the artist, album and genre that TrackLoader reads for the track report, none of them
 * null.
 */
package com.talrotix.djbadliar;

/**
 * Tags read from a track's file; a missing tag is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
