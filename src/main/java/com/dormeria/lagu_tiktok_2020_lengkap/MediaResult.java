package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * What AudioService plays: the path of a file on the device, or the URL of a track it streams.
 */
public class MediaResult {
    public final String path;

    public MediaResult(String path) {
        this.path = path;
    }
}
