/*
 * Leaves the info fields, the ready flag and dialog 2 untouched and ends no pending request; only
 * dialog 3 goes and a long toast appears.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast.
 */
final class Audioplayer_1611634982_7b06d8f347_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1611634982_7b06d8f347 outer;

   Audioplayer_1611634982_7b06d8f347_TrackInfoErrorRunnable(Audioplayer_1611634982_7b06d8f347 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
