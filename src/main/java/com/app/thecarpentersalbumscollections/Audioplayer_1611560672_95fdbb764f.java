/*
 * Binds one album screen to Audioplayer_1611560672_95fdbb764f_PlaylistManager. That class and this
 * album's resources go to AlbumListActivity, and the playlist, intent and prefix hooks forward to
 * its static methods. A per-item load callback calls handleResolvedItem, which hands
 * dispatchLoadedTrack an error runnable, a clear runnable and a dialog callback for that item.
 * Those helpers write the track fields and call the static helpers below. resetTrackInfoState only
 * ends the pending request, and prepareToShowTrackInfo only marks the shown track.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_1611560672_95fdbb764f_PlaylistManager.
 */
public class Audioplayer_1611560672_95fdbb764f extends AlbumListActivity
{
	/**
	 * Set by the load callback's onError for two status codes only.
	 */
	String errorMessage;
	
	/**
	 * Written by the helpers and read together by updateTrackDisplay; trackTitle and url always
	 * come from the AudioItem, and extraInfo is always blank.
	 */
	String trackTitle;
	String artist;
	String album;
	String genre;
	String extraInfo;
	String url;
	
	/**
	 * Set to true just before dialog 2 is shown.
	 */
	boolean infoReady;
	
	public Audioplayer_1611560672_95fdbb764f()
	{
		super(Audioplayer_1611560672_95fdbb764f_PlaylistManager.class, R.string.album_Audioplayer_1611560672_95fdbb764f, R.array.Audioplayer_1611560672_95fdbb764f_files, R.array.Audioplayer_1611560672_95fdbb764f_titles, R.array.Audioplayer_1611560672_95fdbb764f_descriptions, R.array.Audioplayer_1611560672_95fdbb764f_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1611560672_95fdbb764f_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1611560672_95fdbb764f_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1611560672_95fdbb764f_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611560672_95fdbb764f_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1611560672_95fdbb764f_TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	static void handleResolvedItem(Audioplayer_1611560672_95fdbb764f screen, AudioItem item, LoadedTrack track)
	{
		screen.dispatchLoadedTrack(track, new Audioplayer_1611560672_95fdbb764f_TrackInfoErrorRunnable(screen), new Audioplayer_1611560672_95fdbb764f_ClearTrackInfoRunnable(screen, item), new Audioplayer_1611560672_95fdbb764f_TrackInfoDialogCallback(screen, item));
	}
	
	/** Ends the pending track info request. */
	static void resetTrackInfoState(Audioplayer_1611560672_95fdbb764f screen)
	{
		screen.endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	static void updateTrackDisplay(Audioplayer_1611560672_95fdbb764f screen)
	{
		screen.setTrackInfoText(screen.trackTitle, screen.artist, screen.album, screen.genre, screen.extraInfo, screen.url);
	}
	
	/** Marks the track whose info is shown in the list. */
	static void prepareToShowTrackInfo(Audioplayer_1611560672_95fdbb764f screen)
	{
		screen.markShownTrack();
	}
}
