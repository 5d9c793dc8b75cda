package com.app.thecarpentersalbumscollections;

/** track info dialog callback */
final class TrackInfoRunnable implements Runnable {
	TrackInfoRunnable(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Same steps as DialogTrackInfoCallback with no track info: only the title and url come from
	 * the item.
	 */
	@Override
	public final void run() {
		// removed the en-route dialog etc.:
		activity.removeDialog(3);
		activity.clearPendingTrack();
		// Runs before trackInfoDialogShown is set, unlike DialogTrackInfoCallback.
		activity.notifyTrackChanged();
		activity.trackInfoName = item.title;
		// store current data for subsequent dialogs
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoTitle = "";
		activity.trackInfoComment = "";
		activity.trackInfoLocation = item.url;
		activity.applyTrackFields();
		// show streaming info:
		activity.trackInfoDialogShown = true;
		activity.showDialog(2);
	}

	private final AudioItem item;
	private final AudioplayerActivity activity;
}
