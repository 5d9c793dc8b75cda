/*
 * TrackInfoLoader callback created per request by createTrackInfoCallback. It adds the item to
 * each result, since onTrackLoaded needs the item and the LoadedTrack arrives alone.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Callback tied to one player and one item; a loaded track is passed on together with that item.
 */
final class Audioplayer_1611561284_7cced9e35c_TrackInfoLoadCallback implements
		TrackInfoLoader.TrackInfoCallback
{
	final Audioplayer_1611561284_7cced9e35c this$0;
	final AudioItem val$item;

	Audioplayer_1611561284_7cced9e35c_TrackInfoLoadCallback(final Audioplayer_1611561284_7cced9e35c audioplayer,
	                                 final AudioItem item)
	{

		// Both references are fixed here; one instance serves one item.
		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack loadedTrack)
	{
		// The screen's static onTrackLoaded builds the dialog helpers for this item.
		Audioplayer_1611561284_7cced9e35c.onTrackLoaded
				(this$0, val$item, loadedTrack);
	}

	/**
	 * Any other error type leaves the previous trackErrorMessage unchanged.
	 */
	@Override
	public final void onError(String errorMessage, int errorType)
	{
		// Only error types -3 and -1 keep their message
		if ((errorType == TrackInfoLoader.ERROR_INVALID_SOURCE) ||
				(errorType == TrackInfoLoader.ERROR_OPENING))
			this$0.trackErrorMessage = errorMessage;
	}
}
