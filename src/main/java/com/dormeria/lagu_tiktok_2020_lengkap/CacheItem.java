package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * One entry of the audio cache: where the file is, whether it is downloaded, its status and its
 * download progress.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * An entry that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
