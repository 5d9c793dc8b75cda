/*
 * Runnable for a failed lookup that drops dialog 3 and shows a long toast, touching no info field,
 * trackInfoAvailable or dialog 2.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

final class Audioplayer_1611559807_44f72d983c_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Serves both as the dialog owner and as the toast's Context.
     */
    final Audioplayer_1611559807_44f72d983c this$0;

    Audioplayer_1611559807_44f72d983c_TrackInfoErrorRunnable(Audioplayer_1611559807_44f72d983c outer)
    {
        this$0 = outer;
    }
}
