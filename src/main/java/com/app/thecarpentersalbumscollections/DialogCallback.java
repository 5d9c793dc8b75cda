/*
 * Implemented by the screens' dialog callbacks, which fill and show dialog 2.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Receives the info read for a track, null when its source had none.
 */
interface DialogCallback
{
	void onTrackInfo(TrackInfo info);
}
