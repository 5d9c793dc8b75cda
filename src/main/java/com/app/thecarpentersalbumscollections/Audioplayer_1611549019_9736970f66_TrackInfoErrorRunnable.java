/*
 * Runnable for a failed lookup: it closes dialog 3 and shows a long toast, leaving the info
 * fields, infoReady and dialog 2 untouched.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

final class Audioplayer_1611549019_9736970f66_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1611549019_9736970f66 player;

	Audioplayer_1611549019_9736970f66_TrackInfoErrorRunnable(Audioplayer_1611549019_9736970f66 audioPlayer) {
		player = audioPlayer;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
