/*
 * Immutable pair that TrackInfoLoader builds once the source has opened; a failed open produces no
 * LoadedTrack at all.
 */
package com.app.thecarpentersalbumscollections;

/**
 * A track whose source was opened: its url and the info read from it, null when it had none.
 */
final class LoadedTrack
{
	final String url;
	final TrackInfo info;
	
	LoadedTrack(String url, TrackInfo info)
	{
		this.url = url;
		this.info = info;
	}
}
