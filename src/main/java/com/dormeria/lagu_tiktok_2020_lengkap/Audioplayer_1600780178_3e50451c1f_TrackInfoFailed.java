/*
 * Runs when reading a track's metadata fails: it removes progress dialog 3 and tells the user with
 * a long toast.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.widget.Toast;

final class Audioplayer_1600780178_3e50451c1f_TrackInfoFailed implements Runnable {
	
	final Audioplayer_1600780178_3e50451c1f activity;
	
	Audioplayer_1600780178_3e50451c1f_TrackInfoFailed (Audioplayer_1600780178_3e50451c1f activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run () {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
