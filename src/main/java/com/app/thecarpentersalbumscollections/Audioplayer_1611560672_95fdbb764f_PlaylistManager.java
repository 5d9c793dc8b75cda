/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * from a file, expanding the current playlist from string-array resources, and saving it. Each job
 * records its progress as a PlaylistStatus, both in a field and in SharedPreferences, so the
 * static helpers can report it to other components without binding to the service. Results go out
 * as local broadcasts carrying the filename, the playlist id or the error status name. Loaded and
 * expanded playlists are also handed to AudioService and kept in the static currentPlaylist, which
 * later expand and save jobs read. A cancel intent is intercepted in onStartCommand, so it reaches
 * a job that is still running.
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

public class Audioplayer_1611560672_95fdbb764f_PlaylistManager extends IntentService
{
	/**
	 * saveStatus and readStatus must both use this file name, or the static status helpers never
	 * see what the service writes.
	 */
	private static final String PREFS_NAME =
			"com.app.thecarpentersalbumscollections.Audioplayer_1611560672_95fdbb764f.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	// ACTIONS / INTENTS
	private static final String ACTION_PREFIX =
			"com.app.thecarpentersalbumscollections.Audioplayer_1611560672_95fdbb764f.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.app.thecarpentersalbumscollections.PlaylistManager.extra.";

	/**
	 * Broadcast actions start with ACTION_PREFIX too, so a string built from getActionPrefix
	 * matches both requests and replies.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// EXTRAS
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Load reads this with getLongExtra, so senders must put a long, as createLoadIntent does with
	 * 0L; an int value would be ignored and the one-day default used instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_ERROR_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance, which stops once its queue is empty; expand and
	 * save read it in later jobs.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns the age check in loadPlaylist off, because only a positive age rejects
	 * a file.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audioplayer_1611560672_95fdbb764f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	public Audioplayer_1611560672_95fdbb764f_PlaylistManager()
	{
		super("Audioplayer_1611560672_95fdbb764f_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or reported as an error
	 * by the loader; in the last two cases no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time readFile spends is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);

				if (!loader.isCancelled() && !loader.hasError())
				{
					// With the one-day default of 86400000 ms, a file saved 90000000 ms ago gives
					// an age above the limit and STALE; one stamped 1000 ms in the future gives
					// -1000 and is also STALE.
					long playlistAge = now - loader.savedAtMillis;

					// A positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMilliseconds > 0 &&
							(playlistAge < 0 || playlistAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((sharedPreferences != null) &&
				sharedPreferences.contains(PREFS_KEY_STATUS))
		{
			String statusName = sharedPreferences.getString
					(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING; every
	 * path ends with exactly one saved or error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		String playlistId = null;

		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so a cancel during the write can mark it; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.writeFile(this, filename);
				success = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, playlistId);
		}
	}

	/**
	 * Updates the field read by onDestroy and broadcastError, then persists it for readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread, and a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failure status before calling;
	 * receivers tell failures apart by it.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any context and
	 * return the last value written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.EXPANDING)
			expanding = true;

		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING))
			loadingOrExpanding = true;

		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING))
			savingOrExpanding = true;

		return savingOrExpanding;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a read or write in progress unless saving, so a save that is being written is
	 * allowed to finish.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isReading() || loader.isWriting())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPreparing() || expander.isExpanding())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra
						(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);

				// An empty or absent filename fails at once with ERROR_LOADING before any file
				// access.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after loadPlaylist returns, so a cancel during the read yields
					// CANCELLED_LOADING and no loaded broadcast.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing loaded, e.g. STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader flagged an error or was
						// cancelled.
						broadcast.putExtra(EXTRA_ERROR_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (playlist != null)
				{
					String currentPlaylistId = playlist.id;
					// All four ids must name string-array resources; an absent extra gives 0,
					// which is not a valid resource id, so getStringArray would throw.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs the flag and a non-empty filename; a null filename with the
					// flag set still passes here, and savePlaylist then reports ERROR_SAVING.
					if (("".equals(filename) ||
							!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
					{
						saveAfterExpanding = false;
					}
					else
					{
						saveAfterExpanding = true;
					}

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if ((playlist != null))
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel the
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypeNameStrings =
										resources.getStringArray(trackTypesResId);

								// Copied so the expanded playlist keeps the original metadata and
								// only its tracks come from the resource arrays.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.imagePath = playlist.imagePath;

								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypeNameStrings).toPlaylist();
							}
						}
					}

					// A cancel that arrives during expand is reported as CANCELLED_EXPANDING, and
					// the partial result is dropped.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);

						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, so receivers and
							// later save jobs get the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the expanded broadcast, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// Expanding needs a current playlist from an earlier load or
					// setCurrentPlaylist; without one there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; setting it here makes isSavingOrExpanding
				// true before the checks inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job that is
	 * already running; the queued cancel intent itself does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stopping the service calls onDestroy, which cancels any loader or expander still
				// busy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
