/*
 * Binds one album screen to PlaylistManager. The constructor hands the manager class and this
 * album's resources to AlbumListActivity, and the playlist, intent and prefix hooks forward to
 * PlaylistManager's static methods. Track info flows from a per-item load callback into
 * onTrackLoaded, which gives dispatchLoadedTrack an error runnable, a clear runnable and a dialog
 * callback. Those helpers fill the info fields, then call the static helpers below, which forward
 * to AlbumListActivity.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by PlaylistManager.
 */
public class Audioplayer_1611549019_9736970f66 extends AlbumListActivity
{
	/**
	 * Set by the load callback's onError for two error codes only.
	 */
	String loadErrorMessage;
	
	/**
	 * Written by the helpers and read together by applyTrackFields; title and path always come
	 * from the AudioItem.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	
	boolean infoReady;
	
	public Audioplayer_1611549019_9736970f66()
	{
		super(PlaylistManager.class, R.string.album_Audioplayer_1611549019_9736970f66, R.array.Audioplayer_1611549019_9736970f66_files, R.array.Audioplayer_1611549019_9736970f66_titles, R.array.Audioplayer_1611549019_9736970f66_descriptions, R.array.Audioplayer_1611549019_9736970f66_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return PlaylistManager.getPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1611549019_9736970f66_TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	static void onTrackLoaded(Audioplayer_1611549019_9736970f66 screen, AudioItem item, LoadedTrack track)
	{
		// Each helper holds this screen and item, so whichever one dispatchLoadedTrack runs writes
		// that item's data.
		screen.dispatchLoadedTrack(track, new Audioplayer_1611549019_9736970f66_TrackInfoErrorRunnable(screen), new Audioplayer_1611549019_9736970f66_ClearTrackInfoRunnable(screen, item), new Audioplayer_1611549019_9736970f66_TrackInfoDialogCallback(screen, item));
	}
	
	/** Ends the pending track info request. */
	static void clearPendingTrack(Audioplayer_1611549019_9736970f66 screen)
	{
		screen.endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	static void applyTrackFields(Audioplayer_1611549019_9736970f66 screen)
	{
		screen.setTrackInfoText(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoPath);
	}
	
	/** Marks the track whose info is shown in the list. */
	static void notifyTrackChanged(Audioplayer_1611549019_9736970f66 screen)
	{
		screen.markShownTrack();
	}
}
