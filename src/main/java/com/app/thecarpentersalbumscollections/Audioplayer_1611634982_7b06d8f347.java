/*
 * Binds one album screen to Audioplayer_1611634982_7b06d8f347_PlaylistManager. That class and this
 * album's resources go to AlbumListActivity, and the playlist, intent and prefix hooks forward to
 * its static methods. A per-item load callback calls onTrackLoaded, which hands
 * dispatchLoadedTrack an error runnable, a clear runnable and a dialog callback for that item.
 * Those helpers fill the info fields and call the static helpers below.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_1611634982_7b06d8f347_PlaylistManager.
 */
public class Audioplayer_1611634982_7b06d8f347 extends AlbumListActivity
{
	/**
	 * Holds the last stored load error message for this screen.
	 */
	String loadErrorMessage;
	
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	/**
	 * Fills the fourth slot of setTrackInfoText, where most screens pass a genre.
	 */
	String infoYear;
	String infoComment;
	String infoPath;
	
	boolean trackInfoReady;
	
	public Audioplayer_1611634982_7b06d8f347()
	{
		super(Audioplayer_1611634982_7b06d8f347_PlaylistManager.class, R.string.album_Audioplayer_1611634982_7b06d8f347, R.array.Audioplayer_1611634982_7b06d8f347_files, R.array.Audioplayer_1611634982_7b06d8f347_titles, R.array.Audioplayer_1611634982_7b06d8f347_descriptions, R.array.Audioplayer_1611634982_7b06d8f347_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1611634982_7b06d8f347_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1611634982_7b06d8f347_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1611634982_7b06d8f347_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611634982_7b06d8f347_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1611634982_7b06d8f347_TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	static void onTrackLoaded(Audioplayer_1611634982_7b06d8f347 screen, AudioItem item, LoadedTrack track)
	{
		// Each loaded track gets fresh helpers bound to this screen and item.
		screen.dispatchLoadedTrack(track, new Audioplayer_1611634982_7b06d8f347_TrackInfoErrorRunnable(screen), new Audioplayer_1611634982_7b06d8f347_ClearTrackInfoRunnable(screen, item), new Audioplayer_1611634982_7b06d8f347_TrackInfoDialogCallback(screen, item));
	}
	
	/** Ends the pending track info request. */
	static void clearPendingTrack(Audioplayer_1611634982_7b06d8f347 screen)
	{
		screen.endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	static void applyTrackFields(Audioplayer_1611634982_7b06d8f347 screen)
	{
		// Reads all six fields at once, so callers must write them first.
		screen.setTrackInfoText(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoYear, screen.infoComment, screen.infoPath);
	}
	
	/** Marks the track whose info is shown in the list. */
	static void notifyTrackChanged(Audioplayer_1611634982_7b06d8f347 screen)
	{
		screen.markShownTrack();
	}
}
