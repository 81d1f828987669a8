package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * Fills the fields the same way as a null trackInfo, with every metadata field empty, then shows
 * dialog 2.
 */
final class Audioplayer_1600780526_cc82d1dfc4$18 implements Runnable {
  final /* synthetic */ Audioplayer_1600780526_cc82d1dfc4            this$0;
  final /* synthetic */ AudioItem                                     val$item;

  Audioplayer_1600780526_cc82d1dfc4$18(
      Audioplayer_1600780526_cc82d1dfc4 this$0,
      AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearDialogState();
    this$0.trackPath = this.val$item.path;
    this$0.trackTitle = "";
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackComment = "";
    this$0.trackName = this.val$item.name;
    this$0.applyTrackFields();
    this$0.trackInfoReady = true;
    this$0.showTrackInfo();
    this$0.showDialog(2);
  }
}
