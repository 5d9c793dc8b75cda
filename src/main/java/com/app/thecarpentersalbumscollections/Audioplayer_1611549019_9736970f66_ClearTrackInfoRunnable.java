/*
 * Runnable that closes dialog 3, ends the pending request and marks the shown track, then fills
 * the screen's info fields from the item alone and opens dialog 2.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Same blank-metadata fill as the info callback, except that notifyTrackChanged runs before the
 * fields are set.
 */
final class Audioplayer_1611549019_9736970f66_ClearTrackInfoRunnable implements Runnable {

	final Audioplayer_1611549019_9736970f66 player;
	final AudioItem item;

	Audioplayer_1611549019_9736970f66_ClearTrackInfoRunnable(Audioplayer_1611549019_9736970f66 audioPlayer, AudioItem audioItem) {
		player = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1611549019_9736970f66.clearPendingTrack(player);
		Audioplayer_1611549019_9736970f66.notifyTrackChanged(player);
		// All six fields are rewritten, so nothing from an earlier track reaches dialog 2.
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoPath = item.url;
		// applyTrackFields reads the fields, so it must follow their writes.
		Audioplayer_1611549019_9736970f66.applyTrackFields(player);
		player.infoReady = true;
		player.showDialog(2);
	}
}
