/*
 * The onNoInfo path for Audioplayer_1611547968_4bb6a18b7b. It closes dialog 3, ends the pending
 * request so the tapped item becomes shownItem, marks that row, fills the fields with only title
 * and path, and shows dialog 2.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Shows the track info dialog with only the item's title and path. Artist, album, genre and
 * comment are left empty.
 */
final class Audioplayer_1611547968_4bb6a18b7b_ClearTrackInfoRunnable implements Runnable {
	final Audioplayer_1611547968_4bb6a18b7b activity;
	final AudioItem item;
	Audioplayer_1611547968_4bb6a18b7b_ClearTrackInfoRunnable(Audioplayer_1611547968_4bb6a18b7b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Has to come before notifyTrackChanged: markShownTrack looks up shownItem, which this
		// call sets. In the other order the previously shown track's row would be marked.
		Audioplayer_1611547968_4bb6a18b7b.clearPendingTrack(this.activity);
		Audioplayer_1611547968_4bb6a18b7b.notifyTrackChanged(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.url;
		// Runs after every field is set, since setTrackInfoText reads them all at once. The empty
		// fields drop out, so dialog 2 shows just a title line and a path line.
		Audioplayer_1611547968_4bb6a18b7b.applyTrackFields(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
