package com.app.thecarpentersalbumscollections;

import android.widget.Toast;

final class Audioplayer_1611549019_9736970f66$19 implements Runnable {

	final Audioplayer_1611549019_9736970f66 player;

	Audioplayer_1611549019_9736970f66$19(Audioplayer_1611549019_9736970f66 audioPlayer) {
		player = audioPlayer;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		// The duration value 1 equals Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
