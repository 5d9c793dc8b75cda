/*
 * Binds one album screen to Audioplayer_1611561284_7cced9e35c_PlaylistManager. That class and this
 * album's resources go to AlbumListActivity, and the hooks forward to its static methods, the
 * playlist ones through getLoadedPlaylist and setLoadedPlaylist. A per-item load callback calls
 * onTrackLoaded, which hands dispatchLoadedTrack an error runnable, a clear runnable and a dialog
 * callback for that item. Those helpers fill the track fields and then call the static helpers
 * below.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_1611561284_7cced9e35c_PlaylistManager.
 */
public class Audioplayer_1611561284_7cced9e35c extends AlbumListActivity
{
	/**
	 * Set by the load callback's onError for two error types only.
	 */
	String trackErrorMessage;
	
	/**
	 * Written by the helpers and read together by applyTrackFields; trackTitle and trackUrl always
	 * come from the AudioItem.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	
	/**
	 * Set to true by both dialog-2 paths just before showDialog(2).
	 */
	boolean trackInfoShown;
	
	public Audioplayer_1611561284_7cced9e35c()
	{
		super(Audioplayer_1611561284_7cced9e35c_PlaylistManager.class, R.string.album_Audioplayer_1611561284_7cced9e35c, R.array.Audioplayer_1611561284_7cced9e35c_files, R.array.Audioplayer_1611561284_7cced9e35c_titles, R.array.Audioplayer_1611561284_7cced9e35c_descriptions, R.array.Audioplayer_1611561284_7cced9e35c_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1611561284_7cced9e35c_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1611561284_7cced9e35c_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1611561284_7cced9e35c_PlaylistManager.getLoadedPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611561284_7cced9e35c_PlaylistManager.setLoadedPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1611561284_7cced9e35c_TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	static void onTrackLoaded(Audioplayer_1611561284_7cced9e35c screen, AudioItem item, LoadedTrack track)
	{
		// Fresh helpers per loaded track keep each one bound to its own item.
		screen.dispatchLoadedTrack(track, new Audioplayer_1611561284_7cced9e35c_TrackInfoErrorRunnable(screen), new Audioplayer_1611561284_7cced9e35c_ClearTrackInfoRunnable(screen, item), new Audioplayer_1611561284_7cced9e35c_TrackInfoDialogCallback(screen, item));
	}
	
	/** Ends the pending track info request. */
	static void clearPendingTrack(Audioplayer_1611561284_7cced9e35c screen)
	{
		screen.endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	static void applyTrackFields(Audioplayer_1611561284_7cced9e35c screen)
	{
		screen.setTrackInfoText(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackGenre, screen.trackComment, screen.trackUrl);
	}
	
	/** Marks the track whose info is shown in the list. */
	static void notifyTrackChanged(Audioplayer_1611561284_7cced9e35c screen)
	{
		screen.markShownTrack();
	}
}
