/*
 * Binds AlbumListActivity to Audioplayer_1611548574_43fc75f302_PlaylistManager and to this album's
 * resources. ItemTrackCallback reaches showLoadedTrack, which hands TrackInfoErrorTask,
 * ShowTrackInfoTask and TrackInfoCallback to dispatchLoadedTrack, so that one of them runs on the
 * main thread. The instance wrappers expose the base class's request, text and marking steps to
 * those classes.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Intent;

/**
 * An album's screen; its playlist is managed by Audioplayer_1611548574_43fc75f302_PlaylistManager.
 */
public class Audioplayer_1611548574_43fc75f302 extends AlbumListActivity
{
	/**
	 * Written from outside this class and never read here.
	 */
	String lastTrackError;
	
	/**
	 * fillTrackInfoDialog joins these, in this order, into dialog 2's text; null or empty ones are
	 * left out, so dialog 2 shows year where the other screens show genre or nothing.
	 */
	String dialogTitle;
	String dialogArtist;
	String dialogAlbum;
	String dialogYear;
	String dialogComment;
	String dialogDescription;
	
	/**
	 * Not read in this class.
	 */
	boolean trackInfoDialogShown;
	
	public Audioplayer_1611548574_43fc75f302()
	{
		// Every resource id is this album's own, and the manager class is the one EXPAND is sent
		// to.
		super(Audioplayer_1611548574_43fc75f302_PlaylistManager.class, R.string.album_Audioplayer_1611548574_43fc75f302, R.array.Audioplayer_1611548574_43fc75f302_files, R.array.Audioplayer_1611548574_43fc75f302_titles, R.array.Audioplayer_1611548574_43fc75f302_descriptions, R.array.Audioplayer_1611548574_43fc75f302_track_types);
	}
	
	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1611548574_43fc75f302_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1611548574_43fc75f302_PlaylistManager.getPackagePrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1611548574_43fc75f302_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611548574_43fc75f302_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		// A new callback is made for each tap and bound to the tapped item.
		return new ItemTrackCallback(this, item);
	}
	
	/** Hands the loaded track on to the dialog callbacks. */
	void showLoadedTrack(AudioItem item, LoadedTrack track)
	{
		// Each call builds new callback objects bound to item.
		dispatchLoadedTrack(track, new TrackInfoErrorTask(this), new ShowTrackInfoTask(this, item), new TrackInfoCallback(this, item));
	}
	
	/** Ends the pending track info request. */
	void finishTrackInfoRequest()
	{
		endTrackInfoRequest();
	}
	
	/** Puts the info fields into the text dialog 2 shows. */
	void fillTrackInfoDialog()
	{
		// Has to run after the dialog fields are set and before showDialog(2), which builds dialog
		// 2 from the joined text.
		setTrackInfoText(dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogDescription);
	}
	
	/** Marks the track whose info is shown in the list. */
	void refreshTrackInfoState()
	{
		markShownTrack();
	}
}
