/*
 * Shows one album's tracks and the info of a tapped track. onCreate registers a local receiver for
 * the manager's LOADED, NOT_LOADED and EXPANDED broadcasts, then starts the manager's load
 * service. NOT_LOADED leads to expandPlaylist; the other two list whatever getCurrentPlaylist
 * returns. A tap stores the track in pendingItem, shows dialog 3 and starts TrackInfoLoader. The
 * subclasses' callbacks come back through dispatchLoadedTrack on the main thread, then use
 * endTrackInfoRequest, setTrackInfoText and markShownTrack before showDialog(2).
 */
package com.app.thecarpentersalbumscollections;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of one album: loads the album's playlist through the album's playlist manager, lists
 * its tracks and shows a tapped track's info (dialog 3 while it is read, then dialog 2).
 */
abstract class AlbumListActivity extends ListActivity
{
	/**
	 * The manager service that expandPlaylist sends EXPAND to.
	 */
	private final Class<?> managerClass;
	/**
	 * Used both as the screen's title and as the title of a newly expanded playlist.
	 */
	private final int nameResId;
	/**
	 * Array resources the manager expands a new playlist from; they travel only as intent extras.
	 */
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int trackTypesResId;
	
	/**
	 * Holds the tracks as last listed, in row order, so a row position indexes it. It stays null
	 * until a playlist is listed, and no rows exist before then.
	 */
	private List<AudioItem> tracks;
	
	/** The track whose info was asked for and has not been shown yet. */
	private AudioItem pendingItem;
	
	/** The track whose info is shown. */
	private AudioItem shownItem;
	
	/** What dialog 2 shows. */
	private String trackInfoText = "";
	
	/**
	 * Lists the playlist once it is loaded or expanded; expands it from the album's arrays when
	 * there was none to load.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only NOT_LOADED expands. LOADED and EXPANDED both list the manager's playlist as it
			// is when the broadcast arrives.
			if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandPlaylist();
			else
				listTracks(getCurrentPlaylist());
		}
	};
	
	/**
	 * Package-private, so only classes in this package can extend it; each passes its own manager
	 * class and resource ids.
	 */
	AlbumListActivity(Class<?> managerClass, int nameResId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		this.managerClass = managerClass;
		this.nameResId = nameResId;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.trackTypesResId = trackTypesResId;
	}
	
	/** @return the manager's intent to load the playlist saved in the given file */
	abstract Intent createLoadIntent(String filename);
	
	/** @return the prefix of the manager's actions and broadcasts */
	abstract String getManagerPrefix();
	
	/**
	 * Read each time a LOADED or EXPANDED broadcast arrives.
	 */
	abstract Playlist getCurrentPlaylist();
	
	/**
	 * expandPlaylist calls this before it starts EXPAND.
	 */
	abstract void setCurrentPlaylist(Playlist playlist);
	
	/** @return the callback that hands the loaded info of item on to this screen */
	abstract TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item);
	
	/** The album's playlist file in the app's private files. */
	private String getPlaylistFilename()
	{
		// Built from the subclass's simple name, so each album has its own file, for example
		// AudioplayerActivity.playlist.
		return getClass().getSimpleName() + ".playlist";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle(nameResId);
		// Single choice lets markShownTrack keep exactly one row checked.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// An intent that carries a category matches only a filter that lists that category, so
		// this lets broadcasts sent with CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		
		// Started only after the receiver is registered, so the answer cannot arrive before
		// anything listens for it.
		startService(createLoadIntent(getPlaylistFilename()));
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregistered before the activity ends, so a late broadcast does not reach a finished
		// screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Makes a new empty playlist current and has the manager fill it from the album's arrays and
	 * save it. Every manager reads the extras under PlaylistManager's names.
	 */
	private void expandPlaylist()
	{
		// Made current before the service is started, so it is already in place when EXPAND is
		// handled.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(nameResId)));
		
		// An explicit intent: the action carries the manager's prefix and the component is
		// managerClass.
		Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, managerClass);
		intent.putExtra(PlaylistManager.Extra.FILENAME, getPlaylistFilename());
		intent.putExtra(PlaylistManager.Extra.FILES_RES_ID, filesResId);
		intent.putExtra(PlaylistManager.Extra.TITLES_RES_ID, titlesResId);
		intent.putExtra(PlaylistManager.Extra.DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(PlaylistManager.Extra.TRACK_TYPES_RES_ID, trackTypesResId);
		// The playlist is saved under the same filename that onCreate loads from, so a later start
		// finds it.
		intent.putExtra(PlaylistManager.Extra.SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}
	
	/** Lists the playlist's tracks by title. */
	private void listTracks(Playlist playlist)
	{
		// Set before the adapter is built, so rows and tracks line up one to one.
		tracks = playlist.tracks;
		
		List<String> titles = new ArrayList<String>();
		for (AudioItem item : tracks)
			titles.add(item.title);
		
		// The activated layout draws the row that markShownTrack checks.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
	}
	
	/** Asks for the tapped track's info. */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// The row position indexes tracks directly, because the titles were built from tracks in
		// the same order.
		pendingItem = tracks.get(position);
		
		// The tap checks the row itself; the mark waits until the track's info shows.
		list.clearChoices();
		
		// Dialog 3 stays up until one of the subclasses' callbacks calls removeDialog(3).
		showDialog(3);
		
		// The callback is bound to the item object itself, so its answer carries the track that
		// was tapped.
		TrackInfoLoader.load(pendingItem.url, createTrackInfoCallback(pendingItem));
	}
	
	/**
	 * Hands a loaded track on, on the main thread: null to onFailure, a track without info to
	 * onNoInfo, else its info to onInfo.
	 */
	void dispatchLoadedTrack(final LoadedTrack track, final Runnable onFailure, final Runnable onNoInfo, final DialogCallback onInfo)
	{
		// Whatever thread calls this method, both the choice of branch and the callback run on the
		// main thread, where dialogs and the list may be changed.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A missing track counts as a failure. A track with null info still goes to
				// onNoInfo, which in the subclasses shows the title and address.
				if (track == null)
					onFailure.run();
				else if (track.info == null)
					onNoInfo.run();
				else
					onInfo.onTrackInfo(track.info);
			}
		});
	}
	
	/** Ends the pending request: its track becomes the one whose info is shown. */
	void endTrackInfoRequest()
	{
		// The subclasses call this before markShownTrack, which looks up shownItem.
		shownItem = pendingItem;
		pendingItem = null;
	}
	
	/** Puts the fields that are not empty into the text dialog 2 shows, one a line. */
	void setTrackInfoText(String... fields)
	{
		StringBuilder text = new StringBuilder();
		
		// Null and empty fields are skipped, and a newline goes only between kept fields. For
		// example, ("A", "", null, "B") gives A, a line break, B, with no blank line.
		for (String field : fields)
			if ((field != null) && !field.isEmpty())
				text.append((text.length() > 0) ? "\n" : "").append(field);
		
		// onCreateDialog reads this only when it builds dialog 2, so it must be set before
		// showDialog(2).
		trackInfoText = text.toString();
	}
	
	/** Marks the track whose info is shown in the list. */
	void markShownTrack()
	{
		// AudioItem does not override equals, so indexOf finds the very object that was tapped.
		getListView().setItemChecked(tracks.indexOf(shownItem), true);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// 3 is the wait dialog shown while a track's info is read.
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			// Indeterminate: a spinner that shows no amount of progress.
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		
		// The message is taken from trackInfoText only when the dialog is built.
		if (id == 2)
		{
			// Removed once closed, so the next track's info makes a new one.
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface closed)
				{
					removeDialog(2);
				}
			});
			return dialog;
		}
		
		// Any other id falls through to ListActivity's default.
		return super.onCreateDialog(id);
	}
}
