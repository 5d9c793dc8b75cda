/*
 * Binds AlbumListActivity to AudioplayerPlaylistManager and to this album's resources. It gives
 * the track info callbacks package-visible fields and small wrappers. TrackInfoLoadCallback
 * reaches onLoadedTrackInfo, which hands three callbacks to dispatchLoadedTrack; one of them then
 * runs on the main thread.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by AudioplayerPlaylistManager.
 */
public class AudioplayerActivity extends AlbumListActivity
{
	/**
	 * Written from outside this class and never read here.
	 */
	String lastErrorMessage;
	
	/**
	 * applyTrackFields joins these, in this order, into dialog 2's text; null or empty ones are
	 * left out.
	 */
	String trackInfoName;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoComment;
	String trackInfoLocation;
	
	/**
	 * Not read in this class.
	 */
	boolean trackInfoDialogShown;
	
	public AudioplayerActivity()
	{
		// Every resource id is this album's own, and the manager class is the one EXPAND is sent
		// to.
		super(AudioplayerPlaylistManager.class, R.string.album_AudioplayerActivity, R.array.AudioplayerActivity_files, R.array.AudioplayerActivity_titles, R.array.AudioplayerActivity_descriptions, R.array.AudioplayerActivity_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return AudioplayerPlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return AudioplayerPlaylistManager.getPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return AudioplayerPlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	void onLoadedTrackInfo(AudioItem item, LoadedTrack track)
	{
		// Each call builds new callback objects bound to item.
		dispatchLoadedTrack(track, new TrackInfoErrorRunnable(this), new ClearTrackInfoRunnable(this, item), new TrackInfoDialogCallback(this, item));
	}
	
	/** Ends the pending track info request. */
	void clearPendingTrack()
	{
		endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	void applyTrackFields()
	{
		setTrackInfoText(trackInfoName, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoLocation);
	}
	
	/** Marks the track whose info is shown in the list. */
	void notifyTrackChanged()
	{
		markShownTrack();
	}
}
