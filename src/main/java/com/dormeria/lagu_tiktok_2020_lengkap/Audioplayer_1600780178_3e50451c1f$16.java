package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780178_3e50451c1f$16 implements MediaLoader.MediaCallback {
	
	final Audioplayer_1600780178_3e50451c1f this$0;
	final AudioItem val$lastItem;
	
	Audioplayer_1600780178_3e50451c1f$16 (Audioplayer_1600780178_3e50451c1f activity, AudioItem audioitem) {
		this.this$0 = activity;
		this.val$lastItem = audioitem;
	}
	
	@Override
	public final void onError (java.lang.String s, int i) {
		// Only codes -3 and -1 keep the message in failedFileName. Other codes are ignored.
		if (i == -3 || i == -1)
			{
				this$0.failedFileName = s;
				return;
			}
	}
	
	@Override
	public final void onResult (MediaResult mediaresult) {
		// The result is passed on together with the item this callback was created for.
		this$0.handleMediaResult(val$lastItem, mediaresult);
	}
}
