package com.app.thecarpentersalbumscollections;

/** track info dialog callback */
final class DialogTrackInfoCallback implements DialogCallback {
	DialogTrackInfoCallback(AudioplayerActivity mu, AudioItem item) {
		this.owner = mu;
		this.item = item;
	}

	/**
	 * Null info clears artist, album and genre, so the dialog does not show the previous track's
	 * values.
	 */
	@Override
	public void onTrackInfo(TrackInfo info) {
		// removed the en-route dialog:
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.infoTitle = item.title;
		// store current data for subsequent dialogs
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		// refresh the current playing info view
		owner.updateCurrentInfo();
		// show streaming info:
		owner.showingInfo = true;
		// Called after showingInfo is set so the controls reflect it.
		owner.refreshControls();
		owner.showDialog(2);

	}

	private final AudioItem item;
	private final AudioplayerActivity owner;
}
