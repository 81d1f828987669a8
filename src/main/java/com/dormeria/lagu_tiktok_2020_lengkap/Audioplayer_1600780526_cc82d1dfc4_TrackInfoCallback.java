/*
 * Copies a track's metadata into the activity. After removing dialog 3, it takes path and name
 * from the item and title, artist and album from the TrackInfo, with an empty comment. It then
 * flags the info ready, shows it and opens dialog 2.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780526_cc82d1dfc4_TrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1600780526_cc82d1dfc4 activity;
  final AudioItem item;

  Audioplayer_1600780526_cc82d1dfc4_TrackInfoCallback(
      Audioplayer_1600780526_cc82d1dfc4 activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearDialogState();
    activity.trackPath = this.item.path;
    // A null TrackInfo blanks all three fields instead of leaving the previous track's values.
    if (trackInfo != null) {
      activity.trackTitle = trackInfo.title;
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
    } else {
      activity.trackTitle = "";
      activity.trackArtist = "";
      activity.trackAlbum = "";
    }
    activity.trackComment = "";
    activity.trackName = this.item.name;
    activity.applyTrackFields();
    activity.trackInfoReady = true;
    activity.showTrackInfo();
    activity.showDialog(2);
  }
}
