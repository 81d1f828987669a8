/*
 * Fills the activity's track fields for one item without reading its metadata. Path and name come
 * from the item, and title, artist, album and comment are blanked. It then flags the info ready,
 * shows it and opens dialog 2.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

final class Audioplayer_1600780526_cc82d1dfc4_NoTrackInfo implements Runnable {
  final Audioplayer_1600780526_cc82d1dfc4 activity;
  final AudioItem item;

  Audioplayer_1600780526_cc82d1dfc4_NoTrackInfo(
      Audioplayer_1600780526_cc82d1dfc4 activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearDialogState();
    activity.trackPath = this.item.path;
    activity.trackTitle = "";
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackComment = "";
    activity.trackName = this.item.name;
    // Runs only after all six track fields are set for this item.
    activity.applyTrackFields();
    activity.trackInfoReady = true;
    activity.showTrackInfo();
    activity.showDialog(2);
  }
}
