/*
 * Runnable that dismisses dialog 3, clears the pending track and fills the activity's track-info
 * fields from the item alone, with blank metadata, before showing dialog 2.
 */
package com.app.thecarpentersalbumscollections;

final class
ClearTrackInfoRunnable
implements Runnable
{
	final AudioplayerActivity activity;
	
	final AudioItem item;
	
	
	ClearTrackInfoRunnable(AudioplayerActivity newActivity, AudioItem newItem)
	{
		activity = newActivity;
		
		item = newItem;
	}
	
	
	@Override
	public final void
	run()
	{
		// Unlike TrackInfoDialogCallback, this calls notifyTrackChanged before the fields are
		// reset.
		activity.removeDialog(3);
		
		activity.clearPendingTrack();
		
		activity.notifyTrackChanged();
		
		// Name and location still come from the item, so dialog 2 has something to show without
		// metadata.
		activity.trackInfoName = item.title;
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoComment = "";
		activity.trackInfoLocation = item.url;
		
		activity.applyTrackFields();
		
		activity.trackInfoDialogShown = true;
		
		activity.showDialog(2);
	}
}
