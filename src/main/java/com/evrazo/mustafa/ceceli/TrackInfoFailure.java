/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be read.
 */
package com.evrazo.mustafa.ceceli;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
  final Audio618854 activity;

  TrackInfoFailure(Audio618854 activity) {
    this.activity = activity;
  }

  @Override public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
