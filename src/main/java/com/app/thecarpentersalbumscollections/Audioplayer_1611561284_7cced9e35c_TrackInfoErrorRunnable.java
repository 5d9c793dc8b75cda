/*
 * Built by onTrackLoaded as the error runnable passed to dispatchLoadedTrack.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

/**
 * Closes dialog 3 and only shows a toast; no details dialog is opened.
 */
final class Audioplayer_1611561284_7cced9e35c_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1611561284_7cced9e35c this$0;

	Audioplayer_1611561284_7cced9e35c_TrackInfoErrorRunnable(final Audioplayer_1611561284_7cced9e35c audioplayer)
	{

		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Leaves the track fields and trackInfoShown untouched; the screen is the toast's Context.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
