package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * Gets a track's metadata, on the main thread, once it has been read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
