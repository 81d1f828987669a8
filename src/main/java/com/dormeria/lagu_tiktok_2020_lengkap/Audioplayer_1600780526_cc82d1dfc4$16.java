package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * Media callback bound to one AudioItem, which is passed back with the result.
 */
final class Audioplayer_1600780526_cc82d1dfc4$16 implements MediaLoader.MediaCallback {
  final /* synthetic */ Audioplayer_1600780526_cc82d1dfc4            this$0;
  final /* synthetic */ AudioItem                                     val$item;

  Audioplayer_1600780526_cc82d1dfc4$16(
      Audioplayer_1600780526_cc82d1dfc4 this$0,
      AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onResult(MediaResult result) {
    this$0.handleMediaResult(this.val$item, result);
  }

  @Override
  public final void onError(String filename, int reason) {
    // Only reasons -3 and -1 record the failing filename. All other reasons are ignored.
    switch (reason) {
    case -3:
    case -1:
      this$0.failedFileName = filename;
      break;
    default:
      break;
    }
  }
}
