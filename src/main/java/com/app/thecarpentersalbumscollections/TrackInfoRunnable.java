package com.app.thecarpentersalbumscollections;

/** track info dialog callback */
final class TrackInfoRunnable implements Runnable {
	TrackInfoRunnable(AudioplayerActivity mu, AudioItem item) {
		this.m = mu;
		this.item = item;
	}

	/**
	 * Same steps as DialogTrackInfoCallback with no track info: only the title and url come from
	 * the item.
	 */
	@Override
	public final void run() {
		// removed the en-route dialog etc.:
		m.removeDialog(3);
		m.onSaveTrackInfoState();
		// Runs before trackInfoDialogShown is set, unlike DialogTrackInfoCallback.
		m.updateActionIntent();
		m.trackInfoName = item.title;
		// store current data for subsequent dialogs
		m.trackInfoArtist = "";
		m.trackInfoAlbum = "";
		m.trackInfoTitle = "";
		m.trackInfoComment = "";
		m.trackInfoLocation = item.url;
		m.onEnablingClickableOrEditable();
		// show streaming info:
		m.trackInfoDialogShown = true;
		m.showDialog(2);
	}

	private final AudioItem item;
	private final AudioplayerActivity m;
}
