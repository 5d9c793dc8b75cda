/*
 * A TrackInfoLoader.TrackInfoCallback for Audioplayer_1611561866_7e83ad4f6a. onTrackLoaded
 * forwards the bound item together with the track; onError can only record a message.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Binds one AudioItem to the player and passes each loaded track for it to handleLoadedTrack.
 */
final class AudioItemTrackListener implements TrackInfoLoader.TrackInfoCallback
{
	final Audioplayer_1611561866_7e83ad4f6a this$0;
	final AudioItem val$audioItem;
	AudioItemTrackListener(Audioplayer_1611561866_7e83ad4f6a this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$audioItem = audioitem;
	}
	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		this$0.handleLoadedTrack(val$audioItem, track);
	}
	@Override
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 record the message. Other statuses are ignored here.
		if (status == TrackInfoLoader.ERROR_INVALID_SOURCE || status == TrackInfoLoader.ERROR_OPENING)
		{
			// Replaces any message stored earlier.
			this$0.loadErrorMessage = message;
		}
	}
}
