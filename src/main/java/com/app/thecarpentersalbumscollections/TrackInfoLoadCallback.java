package com.app.thecarpentersalbumscollections;

/** get track info callbacks */
final class
TrackInfoLoadCallback
implements TrackInfoLoader.TrackInfoCallback
{
	final AudioplayerActivity activity;
	
	final AudioItem item;
	
	
	/**
	 * Forwards results for this item to the owning activity.
	 */
	TrackInfoLoadCallback(AudioplayerActivity newActivity, AudioItem newItem)
	{
		activity = newActivity;
		
		item = newItem;
	}
	
	
	@Override
	public final void
	onTrackLoaded(LoadedTrack loadedTrack)
	{
		activity.onLoadedTrackInfo(item, loadedTrack);
	}

	
	@Override
	public final void
	onError(final String errorMessage, final int rc)
	{
		// Only codes -3 and -1 record the message. Every other code leaves lastErrorMessage unchanged.
		if ((rc == TrackInfoLoader.ERROR_INVALID_SOURCE) || (rc == TrackInfoLoader.ERROR_OPENING))
			// remember why the track info could not be loaded
			activity.lastErrorMessage = errorMessage;
	}
}
