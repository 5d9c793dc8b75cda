package com.app.thecarpentersalbumscollections;

/** track info dialog callback */
final class DialogTrackInfoCallback implements DialogCallback {
	DialogTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	/**
	 * Null info clears title, artist and album, so the dialog does not show the previous track's
	 * values.
	 */
	@Override
	public void onTrackInfo(TrackInfo info) {
		// removed the en-route dialog:
		owner.removeDialog(3);
		owner.clearPendingTrack();
		owner.trackInfoName = item.title;
		// store current data for subsequent dialogs
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoTitle = info.title;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoTitle = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.url;
		// refresh the current playing info view
		owner.applyTrackFields();
		// show streaming info:
		owner.trackInfoDialogShown = true;
		// Called after trackInfoDialogShown is set so the controls reflect it.
		owner.notifyTrackChanged();
		owner.showDialog(2);

	}

	private final AudioItem item;
	private final AudioplayerActivity owner;
}
