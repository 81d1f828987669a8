package com.dormeria.lagu_tiktok_2020_lengkap;

/**
 * Media callback bound to one AudioItem, which is passed back with the result.
 */
final class Audioplayer_1600780526_cc82d1dfc4_MediaCallback implements MediaLoader.MediaCallback {
  final Audioplayer_1600780526_cc82d1dfc4 activity;
  final AudioItem item;

  Audioplayer_1600780526_cc82d1dfc4_MediaCallback(
      Audioplayer_1600780526_cc82d1dfc4 activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(MediaResult result) {
    activity.handleMediaResult(this.item, result);
  }

  @Override
  public final void onError(String filename, int reason) {
    // Only an unsupported path and a missing file record the failing filename. All other reasons
    // are ignored.
    switch (reason) {
    case MediaLoader.ERROR_UNSUPPORTED:
    case MediaLoader.ERROR_FILE_NOT_FOUND:
      activity.failedFileName = filename;
      break;
    default:
      break;
    }
  }
}
