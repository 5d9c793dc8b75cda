/*
 * The onInfo path for Audioplayer_1611547968_4bb6a18b7b. It closes dialog 3, ends the pending
 * request, fills the fields, builds the text, marks the shown row and opens dialog 2, in that
 * order.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Fills the activity's info fields from the result, then shows dialog 2. A null trackInfo leaves
 * artist, album and genre empty, and the comment is always cleared.
 */
final class Audioplayer_1611547968_4bb6a18b7b_TrackInfoDialogCallback implements DialogCallback {
	final Audioplayer_1611547968_4bb6a18b7b activity;
	final AudioItem item;
	Audioplayer_1611547968_4bb6a18b7b_TrackInfoDialogCallback(Audioplayer_1611547968_4bb6a18b7b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		// The request is ended first, so notifyTrackChanged below marks the item that was tapped.
		Audioplayer_1611547968_4bb6a18b7b.clearPendingTrack(this.activity);
		this.activity.infoTitle = this.item.title;
		if (null != trackInfo) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			// If any of these three is null or empty, setTrackInfoText leaves its line out.
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.url;
		// The text is built before showDialog(2), which creates the dialog from it.
		Audioplayer_1611547968_4bb6a18b7b.applyTrackFields(this.activity);
		// Set before showDialog(2).
		this.activity.showingTrackInfo = true;
		Audioplayer_1611547968_4bb6a18b7b.notifyTrackChanged(this.activity);
		this.activity.showDialog(2);
	}
}
