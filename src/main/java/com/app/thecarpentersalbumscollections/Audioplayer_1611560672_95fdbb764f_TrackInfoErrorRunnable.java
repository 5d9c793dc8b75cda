/*
 * Built by handleResolvedItem as the first runnable passed to dispatchLoadedTrack.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Audioplayer_1611560672_95fdbb764f_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1611560672_95fdbb764f owner;

    Audioplayer_1611560672_95fdbb764f_TrackInfoErrorRunnable(Audioplayer_1611560672_95fdbb764f owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // Leaves the track fields, infoReady and dialog 2 as they were; the owner is the toast's
        // Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
