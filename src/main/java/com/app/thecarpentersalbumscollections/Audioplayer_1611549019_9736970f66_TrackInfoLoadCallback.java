/*
 * Per-request listener that holds the screen and the item asked about, so TrackInfoLoader results
 * reach the right item.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Forwards a successful load to the static player method for this item.
 */
final class Audioplayer_1611549019_9736970f66_TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoCallback {

	/**
	 * Both are fixed at construction; one instance serves one item.
	 */
	final Audioplayer_1611549019_9736970f66 player;
	final AudioItem item;

	Audioplayer_1611549019_9736970f66_TrackInfoLoadCallback(Audioplayer_1611549019_9736970f66 audioPlayer, AudioItem audioItem) {
		player = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		Audioplayer_1611549019_9736970f66.onTrackLoaded(player, item, loadedTrack);
	}

	/**
	 * A matching code overwrites any earlier loadErrorMessage, even with a null message; the
	 * screen is otherwise untouched.
	 */
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 store the message; all other codes are ignored.
		if (errorCode == TrackInfoLoader.ERROR_INVALID_SOURCE || errorCode == TrackInfoLoader.ERROR_OPENING) player.loadErrorMessage = errorMessage;
	}
}
