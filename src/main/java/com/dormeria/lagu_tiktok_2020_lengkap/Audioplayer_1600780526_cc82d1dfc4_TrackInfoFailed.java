/*
 * Reports a failed read of track info: it removes dialog 3 and shows a long toast, leaving every
 * track field of the activity unchanged.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.widget.Toast;

final class Audioplayer_1600780526_cc82d1dfc4_TrackInfoFailed implements Runnable {
  final Audioplayer_1600780526_cc82d1dfc4 activity;

  Audioplayer_1600780526_cc82d1dfc4_TrackInfoFailed(
        Audioplayer_1600780526_cc82d1dfc4 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
