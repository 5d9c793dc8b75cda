/*
 * Binds one album screen to Audioplayer_Service_PlaylistManager. That class and this album's
 * resources go to AlbumListActivity, and the playlist, intent and prefix hooks forward to its
 * static methods. Unlike the other screens, its track-info helpers are instance methods, and its
 * load callback is an AudioItemTrackListener. handleLoadedTrack passes an AudioItemErrorTask, an
 * AudioItemFallbackTask and an AudioItemDialogCallback for the item to dispatchLoadedTrack.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_Service_PlaylistManager.
 */
public class Audioplayer_1611561866_7e83ad4f6a extends AlbumListActivity
{
	String loadErrorMessage;
	
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	/**
	 * Fills the fourth slot of setTrackInfoText, where the other screens pass a genre.
	 */
	String infoYear;
	String infoComment;
	String infoLocation;
	
	boolean trackInfoReady;
	
	public Audioplayer_1611561866_7e83ad4f6a()
	{
		super(Audioplayer_Service_PlaylistManager.class, R.string.album_Audioplayer_1611561866_7e83ad4f6a, R.array.Audioplayer_1611561866_7e83ad4f6a_files, R.array.Audioplayer_1611561866_7e83ad4f6a_titles, R.array.Audioplayer_1611561866_7e83ad4f6a_descriptions, R.array.Audioplayer_1611561866_7e83ad4f6a_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_Service_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_Service_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new AudioItemTrackListener(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	void handleLoadedTrack(AudioItem item, LoadedTrack track)
	{
		// Each helper gets this screen, and the last two also get the item.
		dispatchLoadedTrack(track, new AudioItemErrorTask(this), new AudioItemFallbackTask(this, item), new AudioItemDialogCallback(this, item));
	}
	
	/** Ends the pending track info request. */
	void clearTrackInfo()
	{
		endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	void updateDisplay()
	{
		// Reads all six fields at once, so callers must write them first.
		setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
	}
	
	/** Marks the track whose info is shown in the list. */
	void notifyTrackChanged()
	{
		markShownTrack();
	}
}
