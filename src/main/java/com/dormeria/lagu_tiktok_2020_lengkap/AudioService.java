/*
 * Plays audio in a started, unbound service. A PLAY intent records the tapped track's index in the
 * shared static playlist and hands the path to MediaLoader, whose onResult builds a fresh
 * MediaPlayer that starts once it is prepared. When a track completes, playNext picks the
 * following track from that playlist and loads it the same way; the playlist managers replace the
 * playlist through onPlaylistLoaded and onPlaylistExpanded. Load errors, an empty playlist and the
 * end of a non-repeating playlist stop the service.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Random;

/**
 * The app's playback service. PLAY (PATH, and INDEX of the track in the playlist) plays a track
 * with MediaPlayer, resolved through MediaLoader; when it ends, the next track of the playlist
 * that the playlist managers told of plays: at random with shuffle, from the start again at the
 * end with autoRepeat.
 */
public class AudioService extends Service implements MediaLoader.MediaCallback {

    static final String ACTION_PLAY = "com.dormeria.lagu_tiktok_2020_lengkap.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.dormeria.lagu_tiktok_2020_lengkap.AudioService.extra.PATH";
    static final String EXTRA_INDEX = "com.dormeria.lagu_tiktok_2020_lengkap.AudioService.extra.INDEX";

    /**
     * The playlist that playback goes on with.
     */
    static volatile Playlist playlist;

    private final Random random = new Random();

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            Playlist current = playlist;
            int index = intent.getIntExtra(EXTRA_INDEX, -1);
            // A negative index, such as the -1 of a missing INDEX extra, leaves currentIndex
            // unchanged, so playNext continues from the earlier position.
            if (current != null && index >= 0) {
                current.currentIndex = index;
            }
            // Only the path is passed on; the name, description and track type stay null.
            MediaLoader.load(this, new AudioItem(intent.getStringExtra(EXTRA_PATH), null, null, null), this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onResult(MediaResult result) {
        // The previous player is released first, so each result replaces it and only one player is
        // ever held.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(finished -> playNext());
        try {
            player.setDataSource(result.path);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onError(String filename, int reason) {
        stopSelf();
    }

    private void playNext() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) {
            stopSelf();
            return;
        }
        // With shuffle any index can come up, the current one included; otherwise it is
        // currentIndex + 1, so with five tracks and currentIndex 4, next is 5, which runs past the
        // end and either wraps to 0 or stops the service.
        int next = current.shuffle ? random.nextInt(current.tracks.size()) : current.currentIndex + 1;
        if (next >= current.tracks.size()) {
            if (!current.autoRepeat) {
                stopSelf();
                return;
            }
            next = 0;
        }
        current.currentIndex = next;
        MediaLoader.load(this, current.tracks.get(next), this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
