/*
 * The onFailure path for Audioplayer_1611547968_4bb6a18b7b. It neither ends the pending request
 * nor marks a row, so shownItem keeps the last track that was shown.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Audioplayer_1611547968_4bb6a18b7b_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1611547968_4bb6a18b7b activity;
	Audioplayer_1611547968_4bb6a18b7b_TrackInfoErrorRunnable(Audioplayer_1611547968_4bb6a18b7b activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
