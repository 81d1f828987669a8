/*
 * Reuses the base player screen for another playlist. It overrides only which string and array
 * resources describe the playlist and which playlist manager loads, holds and broadcasts it; the
 * track callbacks stay the base screen's.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Intent;

/**
 * The player screen of the remix playlist, with its own playlist manager.
 */
public class Audioplayer_1600779372_53cac83ae9 extends Audioplayer_1600780526_cc82d1dfc4 {

    @Override
    int[] playlistResources() {
        // These follow the base class's order: id, title and file name, then the files, titles,
        // descriptions and track types.
        return new int[] {R.string.playlist_id_53cac83ae9, R.string.playlist_title_53cac83ae9,
                R.string.playlist_file_53cac83ae9, R.array.playlist_files_53cac83ae9, R.array.playlist_titles_53cac83ae9,
                R.array.playlist_descriptions_53cac83ae9, R.array.playlist_track_types_53cac83ae9};
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1600779372_53cac83ae9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audioplayer_1600779372_53cac83ae9_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600779372_53cac83ae9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600779372_53cac83ae9_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
