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
	onError(final String trackUrl, final int rc)
	{
		// Only codes -3 and -1 record the URL. Every other code leaves lastTrackUrl unchanged.
		if ((rc == TrackInfoLoader.ERROR_INVALID_SOURCE) || (rc == TrackInfoLoader.ERROR_OPENING))
			// remember the url whose track info could not be loaded
			activity.lastTrackUrl = trackUrl;
	}
}
