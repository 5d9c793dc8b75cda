package com.app.thecarpentersalbumscollections;

/** get track info callbacks */
final class TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoCallback {
	/**
	 * Forwards results for this item to the owning activity.
	 */
	TrackInfoLoadCallback(AudioplayerActivity mu, AudioItem item) {
		owner = mu;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack t) {
		owner.onTrackInfoLoaded(item, t);
	}

	@Override
	public final void onFailed(String url, int e) {
		// Only error codes -3 and -1 record the url; other failures are ignored.
		if (e == -3 || e == -1) {
			// remember the url whose track info could not be loaded
			owner.failedUrl = url;
		}
	}

	private final AudioItem item;
	private final AudioplayerActivity owner;
}
