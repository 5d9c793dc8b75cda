package com.app.thecarpentersalbumscollections;

/** track info dialog callback */
final class TrackInfoRunnable implements Runnable {
	TrackInfoRunnable(AudioplayerActivity mu, AudioItem item) {
		this.m = mu;
		this.item = item;
	}

	/**
	 * Same steps as DialogTrackInfoCallback with no track info: only the title and description
	 * come from the item.
	 */
	@Override
	public final void run() {
		// removed the en-route dialog etc.:
		m.removeDialog(3);
		m.clearTrackInfoRequest();
		// Runs before showingInfo is set, unlike DialogTrackInfoCallback.
		m.refreshControls();
		m.infoTitle = item.title;
		// store current data for subsequent dialogs
		m.infoArtist = "";
		m.infoAlbum = "";
		m.infoGenre = "";
		m.infoComment = "";
		m.infoDescription = item.description;
		m.updateCurrentInfo();
		// show streaming info:
		m.showingInfo = true;
		m.showDialog(2);
	}

	private final AudioItem item;
	private final AudioplayerActivity m;
}
