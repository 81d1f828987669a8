package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records a download in a cache file other than the current one:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and writes the file. Broadcasts SAVED with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.write(this, filename);
            broadcastIntent.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
            broadcastIntent.putExtra(EXTRA_PREFIX + "KEY", key);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
