package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780178_3e50451c1f$18 implements Runnable {
	
	final Audioplayer_1600780178_3e50451c1f this$0;
	final AudioItem val$lastItem;
	
	Audioplayer_1600780178_3e50451c1f$18 (Audioplayer_1600780178_3e50451c1f activity, AudioItem audioitem) {
		this.this$0 = activity;
		this.val$lastItem = audioitem;
	}
	
	@Override
	public final void run () {
		this$0.removeDialog(3);
		this$0.clearDialogState();
		this$0.trackPath = val$lastItem.path;
		this$0.trackTitle = "";
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackComment = "";
		this$0.trackName = val$lastItem.name;
		this$0.applyTrackFields();
		this$0.trackInfoReady = true;
		this$0.showTrackInfo();
		this$0.showDialog(2);
	}
}
