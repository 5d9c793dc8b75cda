/*
 * Closes dialog 3 of the given activity, then shows a long toast saying track info could not be
 * obtained.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	ToastErrorRunnable(AudioplayerActivity newActivity) {
		activity = newActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// echo failure message via a Toast (!)
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Activity whose dialog is removed; it is also the toast's context.
	 */
	private final AudioplayerActivity activity;
}
