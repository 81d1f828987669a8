package com.dormeria.lagu_tiktok_2020_lengkap;

import android.widget.Toast;

final class Audioplayer_1600780178_3e50451c1f$19 implements Runnable {
	
	final Audioplayer_1600780178_3e50451c1f this$0;
	
	Audioplayer_1600780178_3e50451c1f$19 (Audioplayer_1600780178_3e50451c1f activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run () {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
