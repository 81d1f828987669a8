/*
 * Receives the metadata read from a track's file and shows it. It removes dialog 3, clears the
 * earlier dialog state, and fills the fields from the metadata, or leaves them empty when the
 * metadata is null, before dialog 2 is built from them.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780178_3e50451c1f_TrackInfoCallback implements TrackInfoCallback {
	
	final Audioplayer_1600780178_3e50451c1f activity;
	final AudioItem item;
	
	Audioplayer_1600780178_3e50451c1f_TrackInfoCallback (Audioplayer_1600780178_3e50451c1f activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearDialogState();
		activity.trackPath = item.path;
		if (trackinfo != null) {
			activity.trackTitle = trackinfo.title;
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
		} else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		// Nothing here fills the comment, so it is always empty.
		activity.trackComment = "";
		activity.trackName = item.name;
		activity.applyTrackFields();
		// Set true before showDialog(2) is called.
		activity.trackInfoReady = true;
		activity.showTrackInfo();
		activity.showDialog(2);
	}
}
