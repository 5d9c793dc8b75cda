/*
 * Handles track info for Audioplayer_1611561866_7e83ad4f6a by writing straight into its
 * package-visible fields. this$0 is that screen and val$audioItem the tapped item. onTrackInfo
 * runs its steps in a fixed order that ends with showDialog(2).
 */
package com.app.thecarpentersalbumscollections;

/**
 * Closes dialog 3, fills the info fields from the item and the info, then shows dialog 2.
 */
final class AudioItemDialogCallback implements DialogCallback
{
	final Audioplayer_1611561866_7e83ad4f6a this$0;
	final AudioItem val$audioItem;
	AudioItemDialogCallback(Audioplayer_1611561866_7e83ad4f6a this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$audioItem = audioitem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The wait dialog is removed first, so it never stays under dialog 2.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.infoTitle = val$audioItem.title;
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		}
		else
		{
			// Null info leaves these fields empty rather than null.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		// The location shown is the item's url, not anything taken from info.
		this$0.infoLocation = val$audioItem.url;
		this$0.updateDisplay();
		// Set after every field is filled and before the dialog opens.
		this$0.trackInfoReady = true;
		this$0.notifyTrackChanged();
		this$0.showDialog(2);
	}
}
