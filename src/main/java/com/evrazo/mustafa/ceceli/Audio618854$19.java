package com.evrazo.mustafa.ceceli;

import android.widget.Toast;

final class Audio618854$19 implements Runnable {
  final Audio618854 this$0;

  Audio618854$19(Audio618854 this$0) {
    this.this$0 = this$0;
  }

  /**
   * Closes dialog 3 and reports that track info could not be fetched.
   */
  @Override public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
