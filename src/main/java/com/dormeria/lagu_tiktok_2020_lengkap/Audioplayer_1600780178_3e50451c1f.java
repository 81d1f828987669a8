/*
 * Reuses the base player screen for another playlist. It supplies that playlist's resources and
 * manager and replaces each of the four callback factories with classes that call back into this
 * screen, so media results, track info and its failures reach this subclass.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Intent;

/**
 * The player screen of the viral playlist, with its own playlist manager and callbacks.
 */
public class Audioplayer_1600780178_3e50451c1f extends Audioplayer_1600780526_cc82d1dfc4 {

    @Override
    int[] playlistResources() {
        // These follow the order the base class expects: index 2 is the file name that onCreate
        // loads and that expandPlaylist's request carries.
        return new int[] {R.string.playlist_id_3e50451c1f, R.string.playlist_title_3e50451c1f,
                R.string.playlist_file_3e50451c1f, R.array.playlist_files_3e50451c1f, R.array.playlist_titles_3e50451c1f,
                R.array.playlist_descriptions_3e50451c1f, R.array.playlist_track_types_3e50451c1f};
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1600780178_3e50451c1f_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audioplayer_1600780178_3e50451c1f_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600780178_3e50451c1f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600780178_3e50451c1f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The base screen calls these factories anew for each tapped or chosen track, so each callback
     * carries its own item.
     */
    @Override
    MediaLoader.MediaCallback mediaCallback(AudioItem item) {
        return new Audioplayer_1600780178_3e50451c1f_MediaCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1600780178_3e50451c1f_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1600780178_3e50451c1f_NoTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1600780178_3e50451c1f_TrackInfoFailed(this);
    }
}
