package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * Fills the track fields of the outer activity for one AudioItem, then shows dialog 2.
 */
final class Audioplayer_1600780526_cc82d1dfc4$17 implements TrackInfoCallback {
  final /* synthetic */ Audioplayer_1600780526_cc82d1dfc4            this$0;
  final /* synthetic */ AudioItem                                     val$item;

  Audioplayer_1600780526_cc82d1dfc4$17(
      Audioplayer_1600780526_cc82d1dfc4 this$0,
      AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.clearDialogState();
    this$0.trackPath = this.val$item.path;
    // A null trackInfo leaves title, artist and album empty, and the comment is always empty.
    if (trackInfo != null) {
      this$0.trackTitle = trackInfo.title;
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
    } else {
      this$0.trackTitle = "";
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
    }
    this$0.trackComment = "";
    this$0.trackName = this.val$item.name;
    this$0.applyTrackFields();
    // The fields are applied and marked ready before showTrackInfo and the dialog read them.
    this$0.trackInfoReady = true;
    this$0.showTrackInfo();
    this$0.showDialog(2);
  }
}
