/*
 * DialogCallback that puts one item's loaded TrackInfo into the screen's info fields and opens
 * dialog 2, with title and path taken from the item.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Closes dialog 3 and clears the pending track before filling the info fields.
 */
final class Audioplayer_1611549019_9736970f66_TrackInfoDialogCallback implements DialogCallback {

	final Audioplayer_1611549019_9736970f66 player;
	final AudioItem item;

	Audioplayer_1611549019_9736970f66_TrackInfoDialogCallback(Audioplayer_1611549019_9736970f66 audioPlayer, AudioItem audioItem) {
		player = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		Audioplayer_1611549019_9736970f66.clearPendingTrack(player);
		// The title comes from the item even when trackInfo is present.
		player.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre blank.
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		// The comment is blank on both branches, so no earlier track's comment carries over.
		player.infoComment = "";
		player.infoPath = item.url;
		Audioplayer_1611549019_9736970f66.applyTrackFields(player);
		// infoReady is set after the fields are applied and before notifying and showing dialog 2.
		player.infoReady = true;
		// Unlike the clear runnable, notifyTrackChanged runs here after the fields are applied.
		Audioplayer_1611549019_9736970f66.notifyTrackChanged(player);
		player.showDialog(2);
	}
}
