package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * What listens to the audio cache.
 */
public interface AudioCacheListener {

    /**
     * Told of each change of a cache entry's status.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
