/*
 * A Runnable that holds only the screen; run needs no item, since nothing about the track is
 * shown.
 */
package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The info fields are left untouched.
 */
final class AudioItemErrorTask implements Runnable
{
	final Audioplayer_1611561866_7e83ad4f6a this$0;
	AudioItemErrorTask(Audioplayer_1611561866_7e83ad4f6a this$0)
	{
		this.this$0 = this$0;
	}
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
