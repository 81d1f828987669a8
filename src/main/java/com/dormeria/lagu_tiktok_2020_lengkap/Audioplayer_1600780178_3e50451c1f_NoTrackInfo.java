/*
 * Shows the info dialog for a track that has no local file to read metadata from. It removes
 * dialog 3, clears the earlier dialog state, fills the fields with only the path and name, and
 * then opens dialog 2.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780178_3e50451c1f_NoTrackInfo implements Runnable {
	
	final Audioplayer_1600780178_3e50451c1f activity;
	final AudioItem item;
	
	Audioplayer_1600780178_3e50451c1f_NoTrackInfo (Audioplayer_1600780178_3e50451c1f activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run () {
		activity.removeDialog(3);
		activity.clearDialogState();
		activity.trackPath = item.path;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackName = item.name;
		activity.applyTrackFields();
		activity.trackInfoReady = true;
		activity.showTrackInfo();
		activity.showDialog(2);
	}
}
