package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780178_3e50451c1f$17 implements TrackInfoCallback {
	
	final Audioplayer_1600780178_3e50451c1f this$0;
	final AudioItem val$lastItem;
	
	Audioplayer_1600780178_3e50451c1f$17 (Audioplayer_1600780178_3e50451c1f activity, AudioItem audioitem) {
		this.this$0 = activity;
		this.val$lastItem = audioitem;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1600780178_3e50451c1f.access$5300(this$0);
		this$0.trackId = val$lastItem.id;
		if (trackinfo != null) {
			this$0.trackTitle = trackinfo.title;
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
		} else {
			this$0.trackTitle = "";
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
		}
		this$0.trackExtra = "";
		this$0.trackImage = val$lastItem.image;
		Audioplayer_1600780178_3e50451c1f.access$5100(this$0);
		// Set true before showDialog(2) is called.
		this$0.dialogReady = true;
		Audioplayer_1600780178_3e50451c1f.access$5500(this$0);
		this$0.showDialog(2);
	}
}
