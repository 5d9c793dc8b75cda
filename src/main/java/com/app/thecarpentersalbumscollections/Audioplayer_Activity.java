/*
 * Album screen whose list, dialogs and load flow come from AlbumListActivity; this subclass
 * supplies its album's resources and routes playlist calls to its own static playlist manager. A
 * tapped track's info load reports to a TrackInfoLoadCallback, which calls onTrackLoaded here.
 * That hands three handlers to dispatchLoadedTrack, and the handlers fill the track fields below,
 * push them through applyTrackFields and show dialog 2.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_1611547392_dac42e5a4f_PlaylistManager.
 */
public class Audioplayer_Activity extends AlbumListActivity
{
	/**
	 * Message of the last invalid-source or opening failure, set by the load callback.
	 */
	String trackInfoError;
	
	/**
	 * Text shown in dialog 2, written by the dialog callback or the clear runnable just before
	 * applyTrackFields reads it.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackUrl;
	
	/**
	 * Set true once those fields are filled, before dialog 2 opens.
	 */
	boolean showingTrackInfo;
	
	public Audioplayer_Activity()
	{
		// Passes this album's manager class and its name and track resources to the base screen.
		super(Audioplayer_1611547392_dac42e5a4f_PlaylistManager.class, R.string.album_Audioplayer_Activity, R.array.Audioplayer_Activity_files, R.array.Audioplayer_Activity_titles, R.array.Audioplayer_Activity_descriptions, R.array.Audioplayer_Activity_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1611547392_dac42e5a4f_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1611547392_dac42e5a4f_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1611547392_dac42e5a4f_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611547392_dac42e5a4f_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_Activity_TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	static void onTrackLoaded(Audioplayer_Activity screen, AudioItem item, LoadedTrack track)
	{
		screen.dispatchLoadedTrack(track, new Audioplayer_Activity_TrackInfoErrorRunnable(screen), new Audioplayer_Activity_ClearTrackInfoRunnable(screen, item), new Audioplayer_Activity_TrackInfoDialogCallback(screen, item));
	}
	
	/** Ends the pending track info request. */
	static void clearPendingTrack(Audioplayer_Activity screen)
	{
		screen.endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	static void applyTrackFields(Audioplayer_Activity screen)
	{
		screen.setTrackInfoText(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackYear, screen.trackComment, screen.trackUrl);
	}
	
	/** Marks the track whose info is shown in the list. */
	static void notifyTrackChanged(Audioplayer_Activity screen)
	{
		screen.markShownTrack();
	}
}
