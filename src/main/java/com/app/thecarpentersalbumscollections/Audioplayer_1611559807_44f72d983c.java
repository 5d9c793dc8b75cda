/*
 * Binds one album screen to Audioplayer_1611559807_44f72d983c_PlaylistManager. It passes that
 * class and this album's resources to AlbumListActivity and forwards the playlist, intent and
 * prefix hooks to its static methods, the prefix through getActionPrefix. A per-item load callback
 * calls onTrackLoaded, which gives dispatchLoadedTrack an error runnable, a clear runnable and a
 * dialog callback for that item. Those helpers fill the trackInfo fields and call the static
 * helpers below, which forward to AlbumListActivity.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_1611559807_44f72d983c_PlaylistManager.
 */
public class Audioplayer_1611559807_44f72d983c extends AlbumListActivity
{
	/**
	 * Set by the load callback's onError for two error codes only.
	 */
	String lastErrorMessage;
	
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	/**
	 * Holds item.description, not a url, and fills the sixth slot of setTrackInfoText.
	 */
	String trackInfoDescription;
	
	/**
	 * Set to true by both dialog-2 paths just before showDialog(2).
	 */
	boolean trackInfoAvailable;
	
	public Audioplayer_1611559807_44f72d983c()
	{
		super(Audioplayer_1611559807_44f72d983c_PlaylistManager.class, R.string.album_Audioplayer_1611559807_44f72d983c, R.array.Audioplayer_1611559807_44f72d983c_files, R.array.Audioplayer_1611559807_44f72d983c_titles, R.array.Audioplayer_1611559807_44f72d983c_descriptions, R.array.Audioplayer_1611559807_44f72d983c_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1611559807_44f72d983c_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1611559807_44f72d983c_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1611559807_44f72d983c_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611559807_44f72d983c_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1611559807_44f72d983c_TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	static void onTrackLoaded(Audioplayer_1611559807_44f72d983c screen, AudioItem item, LoadedTrack track)
	{
		// A new set of helpers per loaded track keeps each one bound to its own item.
		screen.dispatchLoadedTrack(track, new Audioplayer_1611559807_44f72d983c_TrackInfoErrorRunnable(screen), new Audioplayer_1611559807_44f72d983c_ClearTrackInfoRunnable(screen, item), new Audioplayer_1611559807_44f72d983c_TrackInfoDialogCallback(screen, item));
	}
	
	/** Ends the pending track info request. */
	static void clearPendingTrack(Audioplayer_1611559807_44f72d983c screen)
	{
		screen.endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	static void applyTrackFields(Audioplayer_1611559807_44f72d983c screen)
	{
		screen.setTrackInfoText(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoGenre, screen.trackInfoComment, screen.trackInfoDescription);
	}
	
	/** Marks the track whose info is shown in the list. */
	static void notifyTrackChanged(Audioplayer_1611559807_44f72d983c screen)
	{
		screen.markShownTrack();
	}
}
