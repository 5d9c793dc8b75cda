/*
 * DialogCallback that ends the pending request, writes the screen's track fields from one item and
 * its TrackInfo, and opens dialog 2.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Fills the track details for this item from the returned info, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1611561284_7cced9e35c_TrackInfoDialogCallback implements
		DialogCallback
{
	/**
	 * Fixed at construction; one instance serves one item.
	 */
	final Audioplayer_1611561284_7cced9e35c this$0;
	final AudioItem val$item;

	Audioplayer_1611561284_7cced9e35c_TrackInfoDialogCallback(final Audioplayer_1611561284_7cced9e35c audioplayer,
	                                 final AudioItem item)
	{

		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1611561284_7cced9e35c.clearPendingTrack(this$0);
		// The title is always the item's, even when trackInfo is present.
		this$0.trackTitle = val$item.title;
		// Null info blanks artist, album and genre so values from an earlier track do not linger;
		// the comment is always blanked.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		// trackUrl is the item's url on both branches.
		this$0.trackUrl = val$item.url;
		Audioplayer_1611561284_7cced9e35c.applyTrackFields(this$0);
		this$0.trackInfoShown = true;
		// Marks the shown track after the fields are applied, where the clear runnable does it
		// before.
		Audioplayer_1611561284_7cced9e35c.notifyTrackChanged(this$0);
		this$0.showDialog(2);
	}
}
