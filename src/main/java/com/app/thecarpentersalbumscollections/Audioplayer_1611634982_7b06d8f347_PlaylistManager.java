/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent's action, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so other components can
 * check progress through the static getStatus helpers without binding to the service. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests read, so an
 * expand fails with ERROR_EXPANDING unless a load or setCurrentPlaylist came first. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service.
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

public class Audioplayer_1611634982_7b06d8f347_PlaylistManager extends IntentService
{
	/**
	 * Broadcast and request actions share the prefix from getActionPrefix but differ in the
	 * "broadcast." versus "action." segment, so a filter for results never matches a request.
	 */
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String ACTION_PREFIX = getActionPrefix() + "action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static final String EXTRA_PREFIX = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * This preferences file holds only the "STATUS" key; setStatus writes it and getStatus reads
	 * it from any context.
	 */
	private static final String PREFERENCES_NAME = "com.app.thecarpentersalbumscollections.Audioplayer_1611634982_7b06d8f347.PlaylistManager";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening; it
	 * applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so the playlist outlives any one service instance in the process; load and expand
	 * replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy so
	 * they can cancel the running read, write or expansion.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared on this instance, so later load and expand
	 * requests handled by the same instance take their cancelled paths.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1611634982_7b06d8f347_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1611634982_7b06d8f347_PlaylistManager");
		
		
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age test, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1611634982_7b06d8f347_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the read is cancelled, reports an error, is stale, the file is missing or
	 * an IOException occurs; a fresh loader goes in the storage field so a cancel can reach it.
	 * Example: max age 86,400,000 and a file saved 25 hours ago gives age 90,000,000, so the
	 * status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.storage = new Playlist.PlaylistLoader();
		
		if (this.storage != null)
		{
			try
			{
				// The time is taken before reading, so the read's own duration is not counted as
				// age.
				long now = System.currentTimeMillis();
				
				this.storage.readFile(this, filename);
				
				// On cancel or reader error no status is set here, so it stays LOADING and
				// onHandleIntent decides what to report.
				if (!this.storage.isCancelled() && !this.storage.hasError())
				{
					long age = now - this.storage.savedAtMillis;
					
					// A negative age, meaning the saved time lies after now, is treated as stale
					// just like an age over the limit.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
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
	 * Returns UNKNOWN when no status was ever stored; the stored string is parsed with valueOf, so
	 * it must be a constant name, which is what setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME,
				MODE_PRIVATE);
		
		if ((pref != null) && pref.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(pref.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	public static String getActionPrefix()
	{
		return "com.app.thecarpentersalbumscollections.Audioplayer_1611634982_7b06d8f347.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1611634982_7b06d8f347_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without writing; otherwise
	 * a new loader wrapping the playlist writes the file and is kept in storage, where onDestroy
	 * sees it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistLoader(playlist);
			
			if (this.storage != null)
			{
				try
				{
					this.storage.writeFile(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences pref = getSharedPreferences(
				PREFERENCES_NAME,
				MODE_PRIVATE);
		
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			
			if (edit != null)
			{
				edit.putString(key, value.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// status as soon as this returns, at the cost of blocking the worker thread.
				edit.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which step failed.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A write in progress is not flagged as cancelled while the status is SAVING; reads and
		// other writes are.
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) &&
				(this.storage.isReading() || this.storage.isWriting()))
		{
			this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((this.expander != null) &&
				(this.expander.isPreparing() || this.expander.isExpanding()))
		{
			this.expander.cancel();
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
				// A missing extra falls back to one day; createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins even when a playlist was produced; the expander check
					// looks at whatever an earlier expand request left behind.
					if (this.cancelled || ((this.storage != null) && this.storage.isCancelled()) ||
							((this.expander != null) && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the reader reported an error.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the playlist from an earlier load, expand or
				// setCurrentPlaylist call.
				Playlist base = getCurrentPlaylist();
				
				if (base == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = base.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test and
					// later makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					
					// A cancel that arrived earlier stops before any resources are read, and the
					// method returns at once.
					if (this.cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null)
					{
						Resources r = getResources();
						
						if (r != null)
						{
							this.expander = new Playlist.PlaylistExpander(
									base.id,
									base.name);
							
							if (this.expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// The expanded playlist inherits the base playlist's metadata, and
								// the constructor above keeps its id and name.
								this.expander.author = base.author;
								this.expander.description = base.description;
								this.expander.category = base.category;
								this.expander.imagePath = base.imagePath;
								
								playlist = this.expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).toPlaylist();
							}
						}
					}
					
					// A cancel flagged during expansion takes precedence over any result.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the static field is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread after the broadcast, moving the
						// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a request already
	 * running on the worker; the cancel intent is still queued by super and then ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			if (this.storage != null)
			{
				this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
