/*
 * Connects TrackInfoLoader to Audioplayer_1611547968_4bb6a18b7b for one tapped item. A loaded
 * track, null or not, goes to the screen's static onTrackLoaded, which picks the dialog path on
 * the main thread.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Keeps the error message only for codes -3 and -1. Other codes are dropped.
 */
final class Audioplayer_1611547968_4bb6a18b7b_TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoCallback {
	final Audioplayer_1611547968_4bb6a18b7b activity;
	final AudioItem item;
	Audioplayer_1611547968_4bb6a18b7b_TrackInfoLoadCallback(Audioplayer_1611547968_4bb6a18b7b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		Audioplayer_1611547968_4bb6a18b7b.onTrackLoaded(this.activity, this.item, track);
	}
	@Override
	public final void onError(String errorMessage, int errorCode) {
		if ((errorCode == TrackInfoLoader.ERROR_INVALID_SOURCE) || (errorCode == TrackInfoLoader.ERROR_OPENING)) {
			// Replaces any earlier message. It is only stored here, and nothing in this class
			// shows it.
			this.activity.lastErrorMessage = errorMessage;
		}
	}
}
