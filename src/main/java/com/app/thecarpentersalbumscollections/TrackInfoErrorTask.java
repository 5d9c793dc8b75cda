/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
   final Audioplayer_1611548574_43fc75f302 activity;
   
   TrackInfoErrorTask(Audioplayer_1611548574_43fc75f302 activity)
   {
      this.activity = activity;
   }
   
   @Override
   public void run()
   {
      this.activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
