/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the item's title and url.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Fallback when no track info is available: only the title and url come from the item. Unlike the
 * info path, notifyTrackChanged runs here before the fields are filled.
 */
final class Audioplayer_1611561284_7cced9e35c_ClearTrackInfoRunnable implements Runnable
{
	final Audioplayer_1611561284_7cced9e35c this$0;
	final AudioItem val$item;

	Audioplayer_1611561284_7cced9e35c_ClearTrackInfoRunnable(final Audioplayer_1611561284_7cced9e35c audioplayer, 
	                                 final AudioItem item)
	{

		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Ends the pending request before the track is marked and the fields change.
		Audioplayer_1611561284_7cced9e35c.clearPendingTrack(this$0);
		Audioplayer_1611561284_7cced9e35c.notifyTrackChanged(this$0);
		this$0.trackTitle = val$item.title;
		// The other four fields are blanked so an earlier track's values do not show.
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = val$item.url;
		// Must follow the field writes, since it reads all six.
		Audioplayer_1611561284_7cced9e35c.applyTrackFields(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
