/*
 * Loads an audio cache file in the background. Each intent names a file, whose entries are read
 * into a new map sized to AudioCacheService's default capacity and registered under that name, and
 * the outcome goes out as a local broadcast. The MERGE_AND_DELETE flag is not used here; it is
 * only passed back in the broadcast for the receiver to act on.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dormeria.lagu_tiktok_2020_lengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // Registration happens only after the whole file has been read, so a file with a bad
            // line registers nothing and reports ERROR.
            AudioCacheService.registerCache(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Passed back as given, or false when the request carried none, so the receiver decides
        // whether to merge.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
