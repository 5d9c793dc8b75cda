/*
 * A Runnable that shows dialog 2 on Audioplayer_1611561866_7e83ad4f6a for a track that has no
 * info.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Fills the fields as onTrackInfo does for null info, but marks the shown track before filling them.
 */
final class AudioItemFallbackTask implements Runnable
{
	final Audioplayer_1611561866_7e83ad4f6a this$0;
	final AudioItem val$audioItem;
	AudioItemFallbackTask(Audioplayer_1611561866_7e83ad4f6a this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$audioItem = audioitem;
	}
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		// Called before the fields are filled, whereas AudioItemDialogCallback calls it after
		// trackInfoReady is set.
		this$0.notifyTrackChanged();
		this$0.infoTitle = val$audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$audioItem.url;
		this$0.updateDisplay();
		// Set after updateDisplay and before showDialog(2).
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
