package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780178_3e50451c1f_MediaCallback implements MediaLoader.MediaCallback {
	
	final Audioplayer_1600780178_3e50451c1f activity;
	final AudioItem item;
	
	Audioplayer_1600780178_3e50451c1f_MediaCallback (Audioplayer_1600780178_3e50451c1f activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError (String filename, int reason) {
		// Only an unsupported path and a missing file keep the filename in failedFileName. Other
		// reasons are ignored.
		if (reason == MediaLoader.ERROR_UNSUPPORTED || reason == MediaLoader.ERROR_FILE_NOT_FOUND)
			{
				activity.failedFileName = filename;
				return;
			}
	}
	
	@Override
	public final void onResult (MediaResult mediaresult) {
		// The result is passed on together with the item this callback was created for.
		activity.handleMediaResult(item, mediaresult);
	}
}
