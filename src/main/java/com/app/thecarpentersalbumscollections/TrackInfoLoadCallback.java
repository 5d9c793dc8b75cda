package com.app.thecarpentersalbumscollections;

final class
TrackInfoLoadCallback
implements TrackInfoLoader.TrackInfoCallback
{
	final AudioplayerActivity activity;
	
	final AudioItem item;
	
	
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
	onTrackStatus(final String trackUrl, final int rc)
	{
		// Only codes -3 and -1 record the URL. Every other code leaves lastTrackUrl unchanged.
		if ((rc == -3) || (rc == -1))
			activity.lastTrackUrl = trackUrl;
	}
}
