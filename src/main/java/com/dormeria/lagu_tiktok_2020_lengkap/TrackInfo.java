package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * A track's metadata, as its file tells it; a value the file lacks is empty.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;

    public TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
