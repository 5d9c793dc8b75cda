/*
 * Background IntentService that loads a saved playlist from a file, rebuilds the current playlist
 * from string-array resources, and saves it back, each on request by an Intent action. The
 * framework queues LOAD, EXPAND and SAVE intents and passes them one at a time to onHandleIntent
 * on a worker thread. A CANCEL intent is seen first by onStartCommand on the main thread, which
 * flags the running loader or expander; the volatile fields carry that signal across threads. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Results go out as local broadcasts,
 * and a loaded or expanded playlist becomes the process-wide current playlist that EXPAND and SAVE
 * work on.
 */
package com.app.thecarpentersalbumscollections;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	/**
	 * Preference file holding the persisted status under the key "STATUS"; getStatus and
	 * saveStatus both open it.
	 */
	private static final String PREFS_NAME = "com.app.thecarpentersalbumscollections.Audioplayer_1611549019_9736970f66.PlaylistManager";
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned on the worker thread by loadPlaylist and savePlaylist but cancelled from
	 * onStartCommand or onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	
	private LocalBroadcastManager broadcaster;
	
	public static String getPrefix()
	{
		return "com.app.thecarpentersalbumscollections.Audioplayer_1611549019_9736970f66.PlaylistManager.";
	}
	
	public static class Action
	{
		public static final String PREFIX = "com.app.thecarpentersalbumscollections.Audioplayer_1611549019_9736970f66.PlaylistManager.action.";
		
		public static final String LOAD = PREFIX + "LOAD";
		public static final String CANCEL = PREFIX + "CANCEL";
		public static final String SAVE = PREFIX + "SAVE";
		public static final String EXPAND = PREFIX + "EXPAND";
	}
	
	public static class Broadcast
	{
		public static final String PREFIX = "com.app.thecarpentersalbumscollections.Audioplayer_1611549019_9736970f66.PlaylistManager.broadcast.";
		
		public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
		public static final String ERROR = PREFIX + "ERROR";
		public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
		public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
	}
	
	public static class Extra
	{
		public static final String PREFIX = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.";
		
		public static final String FILENAME = PREFIX + "FILENAME";
		public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
		public static final String STATUS = PREFIX + "STATUS";
		
		// The maximum age of the file representing the serialized playlist before it is considered to be too out-of-date to use.
		public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
		
		// Resource ids of the string arrays used to fill in the details of the playlist tracks.
		public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
		
		// Whether to save the playlist after expanding it.
		public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * Field and preference are written together so in-process code and pollers using getStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// With nothing stored the result stays UNKNOWN; saveStatus stores the enum's name(), which
		// valueOf maps back.
		if ((settings != null) && settings.contains("STATUS"))
			state = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return state;
	}
	
	/**
	 * @return true, if playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper callerContext)
	{
		return getStatus(callerContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true, if playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callerContext)
	{
		PlaylistStatus status = getStatus(callerContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true, if playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper callerContext)
	{
		PlaylistStatus status = getStatus(callerContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			// commit() writes synchronously, so a getStatus call made right after setStatus sees
			// the new value.
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				//Set "key" value
				editor.putString(key, status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}
	
	// Static utility method which creates an Intent to trigger the loading of a playlist.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(Action.LOAD, null, context, PlaylistManager.class);
		
		loadIntent.putExtra(Extra.FILENAME, filename);
		// A zero maximum age turns off the staleness check in loadPlaylist, unlike the one-day
		// default used when this extra is absent.
		loadIntent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	// Static utility method for the current playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	public
	PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1611549019_9736970f66_PlaylistManager");
	}
	
	
	@Override
	public void
	onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void
	onDestroy()
	{
		// A loader writing during a save is left to finish; any other read or write still running
		// is flagged cancelled as the service is torn down.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if ((expander != null) && (expander.isPreparing() || expander.isExpanding()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	/**
	 * @return object representing the playlist
	 */
	private Playlist
	loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (loader != null)
		{
			PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
			
			try
			{
				// Taken before reading, so the age is measured against when the load began.
				final long now = System.currentTimeMillis();
				
				loader.readFile(this, filename);
				
				// Use the loaded playlist only if loading was neither cancelled nor failed, and it is not too old.
				if (!loader.isCancelled() && !loader.hasError())
				{
					// Example: with the one-day default of 86,400,000 ms, a file saved 90,000,000
					// ms earlier is stale, and so is one whose saved time lies after now, giving a
					// negative age.
					final long age = now - loader.savedAtMillis;
					
					// Use playlist only if not too old.  (A maximum age of zero means that playlist contents are always used.)
					if (maxAgeInMilliseconds > 0)
					{
						if ((age < 0) || (age > maxAgeInMilliseconds))
						{
							setStatus(PlaylistStatus.STALE);
							
							// playlist is still null, so onHandleIntent sends PLAYLIST_NOT_LOADED
							// carrying status STALE.
							return playlist;
						}
					}
					
					playlist = loader.createPlaylist(PlaylistManager.this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent makes this the current playlist
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				
				// A cancelled or failed read returns null here with the status left as it was,
				// LOADING when called from onHandleIntent.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// This catch precedes the IOException one because FileNotFoundException is its
				// subclass; a missing file becomes NOT_FOUND instead of ERROR_LOADING.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only from the two catch blocks, since the try block returns on every other
			// path.
			setStatus(playlistStatus);
		}
		
		return playlist;
	}
	
	
	private void
	savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails before any file is touched, and the
		// error broadcast carries the filename as given.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			// Set(ErrorSaving) error state
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		
		// Kept in the shared field so a CANCEL handled in onStartCommand can flag this save as
		// well.
		loader = saver;
		
		if (loader != null)
		{
			boolean saved = false;
			
			try
			{
				saver.writeFile(PlaylistManager.this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				saved = false;
			}
			
			// Success ends in SAVED with a PLAYLIST_SAVED broadcast; a write failure ends in
			// ERROR_SAVING with an error broadcast.
			if (saved)
			{
				broadcastPlaylistSaved(filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Broadcasts the playlist saved.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		//for comm with owner activities within app
		Intent localIntent = new Intent();
		
		localIntent.setAction(Broadcast.PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(Extra.FILENAME, filename);
		
		broadcaster.sendBroadcast(localIntent);
	}

	
	private void
	broadcastError(String filename, String playlist_id)
	{
		//for comm with owner activities within app
		Intent localIntent = new Intent();
	
		localIntent.setAction(Broadcast.ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// The reason is taken from the status field, which every caller sets just before calling.
		localIntent.putExtra(Extra.STATUS, status.name());
	
		// Filename and playlist id are attached only when known; EXPAND errors pass an id, load
		// and save errors a filename.
		if (filename != null)
		localIntent.putExtra(Extra.FILENAME, filename);
	
		if (playlist_id != null)
		localIntent.putExtra(Extra.PLAYLIST_ID, playlist_id);
	
		broadcaster.sendBroadcast(localIntent);
	}
	
	
	@Override
	protected void
	onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (Action.LOAD.equals(action))
			{
				// Recorded before validation so pollers see the load as soon as it starts.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Extra.FILENAME);
				// The product, 86,400,000, fits in an int before it is widened to long.
				final long maxAgeInMilliseconds = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // 60 * 1000 milliseconds in a minute, times 60 minutes in a hour, times 24 hours in a day.
				
				if ((filename == null) || "".equals(filename))
				{
					// Set(ErrorLoading) error state
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				
				// Any of the three cancellation signals wins over a loaded playlist, so nothing is
				// made current after a cancel.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					// Set(Cancelled) error state
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						//for comm with owner activities within app
						Intent localIntent = new Intent();
						
						localIntent.setAction(PlaylistManager.Broadcast.PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Made current before the broadcast so receivers calling
						// getCurrentPlaylist get this playlist.
						PlaylistManager.setCurrentPlaylist(playlist);
						
						localIntent.putExtra(Extra.FILENAME, filename);
						localIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(localIntent);
					}
				}
				else
				{
					//for comm with owner activities within app
					Intent localIntent = new Intent();
					
					localIntent.setAction(PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// loader reported an error without throwing.
					localIntent.putExtra(Extra.STATUS, status.name());
					localIntent.putExtra(Extra.FILENAME, filename);
					
					broadcaster.sendBroadcast(localIntent);
				}
			}
			else if (Action.CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
			else if (Action.EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works only on a playlist already made current; without one it ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = getCurrentPlaylist();
				String playlist_id = null;
				Playlist expanded_playlist = null;
				
				if (playlist != null)
				{
					playlist_id = playlist.id;
					
					final int files_res_id = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_res_id = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(Extra.FILENAME);
					
					// A null filename passes the empty-string test, so with the flag set it
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion.
					if (cancelled)
					{
						// Set(Cancelled) error state.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							
							if (resources != null)
							{
								// Stored in the shared field so a CANCEL or onDestroy can stop it
								// while it expands.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								
								if (expander != null)
								{
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] trackTypes = resources.getStringArray(trackTypes_res_id);
									expander.author = playlist.author;
									expander.imagePath = playlist.imagePath;
									expander.description = playlist.description;
									expander.category = playlist.category;
									// The four arrays are passed positionally in the order files,
									// titles, descriptions, track types.
									expanded_playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					
					// Cancellation is checked first, so a playlist produced by a cancelled
					// expander is discarded.
					if ((expander != null) && expander.isCancelled())
					{
						// Set(Cancelled) error state.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives expanded_playlist.
						AudioService.onPlaylistExpanded(expanded_playlist);
						
						if (expanded_playlist != null)
						{	
							//for comm with owner activities within app
							Intent localIntent = new Intent();
							
							localIntent.setAction(PlaylistManager.Broadcast.PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							PlaylistManager.setCurrentPlaylist(expanded_playlist);
							
							localIntent.putExtra(Extra.PLAYLIST_ID, expanded_playlist.id);
							
							broadcaster.sendBroadcast(localIntent);
						}
						
						// Saving comes after the broadcast and moves the status on to SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded_playlist, filename);
					}
					else
					{
						// Set(ErrorExpanding) error state.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					// Set(ErrorExpanding) error state.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Action.SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist handles a missing current playlist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Extra.FILENAME));
			}
		}
	}
	
	
	@Override
	public int
	onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// CANCEL is handled here on the main thread because the worker thread would only reach
			// it after the running job ends.
			if (Action.CANCEL.equals(intent.getAction()))
			{
				// Cancel any loading or expanding in progress and stop.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Requests the service to stop once cancellation has been flagged.
				this.stopSelf();
			}
		}
		
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
