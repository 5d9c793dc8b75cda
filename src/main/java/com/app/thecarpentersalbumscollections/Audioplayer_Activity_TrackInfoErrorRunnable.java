/*
 * Failure handler: drops dialog 3 and shows the unable_to_get_track_info toast for a long
 * duration, leaving the track fields and showingTrackInfo as they were.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_Activity this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The dialog is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_Activity_TrackInfoErrorRunnable(Audioplayer_Activity activity)
    {
        this$0 = activity;
    }
}
