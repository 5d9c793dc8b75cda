/*
 * A static holder of the last playlist handed over. A loaded playlist and an expanded one both
 * simply replace it, with no locking.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Told by the playlist managers of each playlist they load or expand.
 */
public class AudioService
{
	/** The playlist the managers last handed over. */
	static Playlist playlist;
	
	/** Keeps the playlist a manager has just loaded. */
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}
	
	/** Keeps the playlist a manager has just expanded. */
	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
