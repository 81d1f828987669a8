package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780178_3e50451c1f$16 implements MediaResolver.MediaCallback {
	
	final Audioplayer_1600780178_3e50451c1f this$0;
	final AudioItem val$lastItem;
	
	Audioplayer_1600780178_3e50451c1f$16 (Audioplayer_1600780178_3e50451c1f activity, AudioItem audioitem) {
		this.this$0 = activity;
		this.val$lastItem = audioitem;
	}
	
	@Override
	public final void onMediaError (java.lang.String s, int i) {
		// Only codes -3 and -1 keep the message in pendingMessage. Other codes are ignored.
		if (i == -3 || i == -1)
			{
				this$0.pendingMessage = s;
				return;
			}
	}
	
	@Override
	public final void onMediaResult (MediaResult mediaresult) {
		// The result is passed on together with the item this callback was created for.
		Audioplayer_1600780178_3e50451c1f.access$3300(this$0, val$lastItem, mediaresult);
	}
}
