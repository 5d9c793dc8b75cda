/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step records a status through setStatus, which keeps it in a field
 * and also commits it to private shared preferences, so the static helpers can read it without a
 * service instance. The current playlist lives in a static field that LOAD and EXPAND replace and
 * that EXPAND and SAVE read, so those two expect an earlier successful LOAD or a setLoadedPlaylist
 * call. Cancellation arrives through onStartCommand on the main thread, which flags the service
 * and the active loader or expander.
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

public class Audioplayer_1611561284_7cced9e35c_PlaylistManager extends IntentService
{
	/**
	 * Prefixes every action and broadcast name, and is also used as the shared preferences file
	 * name.
	 */
	private static final String PKG = "com.app.thecarpentersalbumscollections.Audioplayer_1611561284_7cced9e35c.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PKG = "com.app.thecarpentersalbumscollections.PlaylistManager";
	private static final String ACTION_CANCEL = PKG + ".action.CANCEL";
	private static final String ACTION_EXPAND = PKG + ".action.EXPAND";
	private static final String ACTION_LOAD = PKG + ".action.LOAD";
	private static final String ACTION_SAVE = PKG + ".action.SAVE";
	private static final String EXTRA_FILENAME = EXTRA_PKG + ".extra" + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + ".extra" + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PKG + ".extra" + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + ".extra" + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + ".extra" + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + ".extra" + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + ".extra" + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + ".extra" + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PKG + ".extra" + ".STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = PKG + ".broadcast" + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + ".broadcast" + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PKG + ".broadcast" + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PKG + ".broadcast" + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PKG + ".broadcast" + ".ERROR";
	private static final String SHARED_PREFS_NAME = PKG;
	private static final String SHARED_PREFS_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService destroys once
	 * its queue is empty.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager = null;
	/**
	 * Replaced on each load, save or expand, and reached from the main thread by onStartCommand
	 * and onDestroy to mark a running job cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	public Audioplayer_1611561284_7cced9e35c_PlaylistManager()
	{
		super("Audioplayer_1611561284_7cced9e35c_PlaylistManager");
	}
	public static String getActionPrefix()
	{
		return PKG + ".";
	}
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component;
	 * gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS))
		{
			s = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING);
	}
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1611561284_7cced9e35c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * commit writes synchronously, so the status is stored before the worker moves to its next
	 * step and other readers of getStatus see it.
	 */
	private void putPreference(String key, PlaylistStatus s)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		putPreference(SHARED_PREFS_STATUS, s);
	}
	/**
	 * Returns null unless the file reads without cancel or error and is fresh enough. Example: now
	 * = 10,000, savedAtMillis = 4,000, so dataAge = 6,000; with maxAge 5,000 the result is STALE
	 * and null, with maxAge 0 the playlist is built. A negative age is treated as stale unless
	 * maxAge is 0 or less. On cancel or loader error no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// Taken before reading, so time spent reading does not count toward the data's
				// age.
				long now = System.currentTimeMillis();
				loader.readFile(this, fileName);
				if (!loader.isCancelled() && !loader.hasError())
				{
					long dataAge = now - loader.savedAtMillis;
	
					if (maxAgeMillisecs <= 0 ||
							(dataAge >= 0 && dataAge <= maxAgeMillisecs))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Any failure, whether a null playlist, a null or empty name or a write IOException, falls
	 * through to ERROR_SAVING and an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		boolean saved = false;
		if (pl != null && filename != null && !"".equals(filename))
		{
			// SAVING makes onDestroy leave the loader alone while the write runs.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends the current status name, so callers must set the status first; receivers use it to
	 * tell a cancel from an error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast methods depend on this being set, which holds because onCreate runs before
		// any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, so a service shutdown leaves a write
		// unmarked.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPreparing() || expander.isExpanding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Cancelling is handled in onStartCommand(); this runs on the
			// service's worker thread.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before reading, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and overrides a playlist that loaded
					// fine.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent done = new Intent();
							done.setAction(BROADCAST_PLAYLIST_LOADED);
							done.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it through
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
							done.putExtra(EXTRA_FILENAME, filename);
							done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(done);
						}
					}
					else
					{
						// The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader was cancelled or failed without an exception.
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						done.putExtra(EXTRA_STATUS, status.name());
						done.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(done);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion builds a new playlist from the loaded one plus four string-array
				// resources whose ids come from the intent; a missing id extra reads as 0.
				setStatus(PlaylistStatus.EXPANDING);
				Resources r;
				Playlist srcPlaylist = loadedPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				String srcPlaylistId = null;

				if (srcPlaylist != null)
				{
					srcPlaylistId = srcPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving here; a null filename passes and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						// Cancellation overrides other results
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						// Leaves before any resources are read, so the status stays
						// CANCELLED_EXPANDING and nothing is broadcast as expanded.
						return;
					}
					else if (srcPlaylist != null && (r = getResources()) != null)
					{
						expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
						if (expander != null)
						{
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.description = srcPlaylist.description;
							expander.imagePath = srcPlaylist.imagePath;
							expander.author = srcPlaylist.author;
							expander.category = srcPlaylist.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
					// Checked after building, so a cancel that arrives during expand discards
					// the result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which loadedPlaylist becomes below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent done = new Intent();
							done.setAction(BROADCAST_PLAYLIST_EXPANDED);
							done.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the shared playlist
							// before receivers are told.
							loadedPlaylist = expandedPlaylist;
							done.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(done);
						}
						if (saveAfterExpanding)
						{
							// Moves the status on from EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; if none was loaded or expanded,
				// this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// NOP - Handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a job already running on the worker thread.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stops the service, so onDestroy runs next and cancels any expander still
				// preparing or expanding.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
