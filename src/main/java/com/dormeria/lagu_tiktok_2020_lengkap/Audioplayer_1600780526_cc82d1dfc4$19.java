package com.dormeria.lagu_tiktok_2020_lengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track fields stay unchanged.
 */
final class Audioplayer_1600780526_cc82d1dfc4$19 implements Runnable {
  final /* synthetic */ Audioplayer_1600780526_cc82d1dfc4            this$0;

  Audioplayer_1600780526_cc82d1dfc4$19(
        Audioplayer_1600780526_cc82d1dfc4 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
