package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. The playlist managers tell it of each playlist they load or expand.
 */
public class AudioService extends Service {

    /**
     * The playlist that playback goes on with.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
