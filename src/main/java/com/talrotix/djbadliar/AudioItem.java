/*
 * Immutable description of one playlist track, holding a title, a url, a description and a type
 * string.
 */
package com.talrotix.djbadliar;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
