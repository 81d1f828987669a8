package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * A track of a playlist: its file (a URL or a local path), its name, description and track type.
 */
public class AudioItem {
    public final String path;
    public final String name;
    public final String description;
    public final String trackType;

    public AudioItem(String path, String name, String description, String trackType) {
        this.path = path;
        this.name = name;
        this.description = description;
        this.trackType = trackType;
    }
}
