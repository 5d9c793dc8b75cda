/*
 * When track info arrives, closes dialog 3, clears the pending track, fills the activity's fields
 * from the item and the result, blanking title, artist and album if the result is null, then
 * applies them and shows dialog 2.
 */
package com.app.thecarpentersalbumscollections;

final class
TrackInfoDialogCallback
implements DialogCallback
{
	final AudioplayerActivity activity;
	
	final AudioItem item;
	
	
	TrackInfoDialogCallback(AudioplayerActivity newActivity, AudioItem newItem)
	{
		activity = newActivity;
		
		item = newItem;
	}
	
	
	@Override
	public final void
	onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		
		activity.clearPendingTrack();
		
		activity.trackInfoName = item.title;
		
		if (trackInfo != null)
		{
			activity.trackInfoTitle = trackInfo.title;
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
		}
		else
		{
			activity.trackInfoTitle = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
		}
		
		activity.trackInfoComment = "";
		activity.trackInfoLocation = item.url;
		
		activity.applyTrackFields();
		
		activity.trackInfoDialogShown = true;
		
		// Here the change is announced only after every field is set and applied.
		activity.notifyTrackChanged();
		
		activity.showDialog(2);
	}
}
