/*
 * Binds AlbumListActivity to Audioplayer_1611547968_4bb6a18b7b_PlaylistManager and to this album's
 * resources. Its helpers are static and take the screen, and its helper classes call them through
 * the class name. Audioplayer_1611547968_4bb6a18b7b_TrackInfoLoadCallback reaches onTrackLoaded,
 * which hands the error, clear and dialog callbacks to dispatchLoadedTrack. The clear and dialog
 * paths fill the info fields, call applyTrackFields and then open dialog 2.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.
 */
public class Audioplayer_1611547968_4bb6a18b7b extends AlbumListActivity
{
	/**
	 * Set by the load callback's onError for ERROR_INVALID_SOURCE and ERROR_OPENING only; never
	 * read here.
	 */
	String lastErrorMessage;
	
	/**
	 * Both dialog paths fill these before applyTrackFields. The comment field is always set empty.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	
	/**
	 * Set true by both dialog paths just before showDialog(2); not read in this class.
	 */
	boolean showingTrackInfo;
	
	public Audioplayer_1611547968_4bb6a18b7b()
	{
		// Every resource id is this album's own, and the manager class is the one EXPAND is sent
		// to.
		super(Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.class, R.string.album_Audioplayer_1611547968_4bb6a18b7b, R.array.Audioplayer_1611547968_4bb6a18b7b_files, R.array.Audioplayer_1611547968_4bb6a18b7b_titles, R.array.Audioplayer_1611547968_4bb6a18b7b_descriptions, R.array.Audioplayer_1611547968_4bb6a18b7b_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1611547968_4bb6a18b7b_TrackInfoLoadCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	static void onTrackLoaded(Audioplayer_1611547968_4bb6a18b7b screen, AudioItem item, LoadedTrack track)
	{
		// Each call builds new callback objects bound to item.
		screen.dispatchLoadedTrack(track, new Audioplayer_1611547968_4bb6a18b7b_TrackInfoErrorRunnable(screen), new Audioplayer_1611547968_4bb6a18b7b_ClearTrackInfoRunnable(screen, item), new Audioplayer_1611547968_4bb6a18b7b_TrackInfoDialogCallback(screen, item));
	}
	
	/** Ends the pending track info request. */
	static void clearPendingTrack(Audioplayer_1611547968_4bb6a18b7b screen)
	{
		screen.endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	static void applyTrackFields(Audioplayer_1611547968_4bb6a18b7b screen)
	{
		// The order here is the line order in dialog 2: title, artist, album, genre, comment,
		// path.
		screen.setTrackInfoText(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoPath);
	}
	
	/** Marks the track whose info is shown in the list. */
	static void notifyTrackChanged(Audioplayer_1611547968_4bb6a18b7b screen)
	{
		screen.markShownTrack();
	}
}
