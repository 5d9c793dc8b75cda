/*
 * Runs playlist loading, expanding and saving as queued background jobs in an Android
 * IntentService and reports each outcome with local broadcasts. Callers build intents (for example
 * with createLoadIntent); onStartCommand acts on cancel requests at once, and every other intent
 * is handled in order on the worker thread by onHandleIntent. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE jobs read and other classes reach through the
 * static getter and setter. Each status change is also written to SharedPreferences, so the static
 * status checks work from any context without a service instance.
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

public class Audioplayer_1611547392_dac42e5a4f_PlaylistManager extends IntentService {
	/**
	 * Shared with other classes through the static accessors. LOAD and successful EXPAND replace
	 * it, and EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set the loader's
	 * state to cancel the worker's current read or write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread and read by the worker. Nothing here clears
	 * it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1611547392_dac42e5a4f_PlaylistManager() {
		super("Audioplayer_1611547392_dac42e5a4f_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age. Without this extra,
	 * onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(Context appCtxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appCtxt, Audioplayer_1611547392_dac42e5a4f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	/**
	 * Returns a playlist only when the file was read without cancellation or error and is new
	 * enough. If the loader reports cancellation or an error without throwing, the status stays
	 * LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}
		try {
			// The clock is read before the file is read, so the time spent reading does not count
			// toward the age.
			long currentTimeInMilliseconds = System.currentTimeMillis();
			loader.readFile(this, filename);
			if ((!loader.isCancelled()) && (!loader.hasError())) {
				// Example: a file saved 1,000 ms ago with a limit of 86,400,000 ms is FRESH. A
				// negative age, meaning the saved time is later than now, is rejected as STALE
				// whenever a positive limit is set.
				long ageInMilliseconds = currentTimeInMilliseconds - loader.savedAtMillis;
				if ((maxAgeMilliSeconds <= 0)
						|| ((ageInMilliseconds >= 0) && (ageInMilliseconds <= maxAgeMilliSeconds))) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation. A
					// load cancelled at this point has already reached AudioService.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Reads the value that setStatus stored, so any component can check progress. Returns UNKNOWN
	 * if nothing is stored. Enum.valueOf throws IllegalArgumentException for a string that is not
	 * a constant name, and saveStatus stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != sharedPreferences) && (sharedPreferences.contains(STATUS_FIELD))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix. A receiver can use it to
	 * recognise this service's broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, a null filename or an empty filename skips the write and falls through to
	 * ERROR_SAVING. Only a completed write returns early, after the SAVED status and broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Keeps the in-memory field and the stored copy in step. broadcastError reads the field, so
	 * callers set the status before they broadcast an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_FIELD, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String fieldName, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(fieldName, status.name());
				// commit() writes synchronously, so a static status check that runs right after
				// this sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Receivers get the current status name so they can tell which stage failed. The filename and
	 * playlist ID are added only when known, and callers pass null where one does not apply.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistID) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private static final String ACTION_LOAD = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager";
	private static final String ACTION_PREFIX = "com.app.thecarpentersalbumscollections.Audioplayer_1611547392_dac42e5a4f.PlaylistManager.";
	private static final String STATUS_FIELD = "STATUS";
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader still reading or writing is cancelled, except while the status is SAVING, so a
		// playlist file being saved is not interrupted.
		if ((PlaylistStatus.SAVING != status)  && (null != loader) && ((loader.isReading()) || (loader.isWriting()))) { 
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((null != expander) && ((expander.isPreparing()) || (expander.isExpanding()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		// The status is set to LOADING before the filename is checked, so a static status check
		// reports loading while the intent is being handled.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Used only when the extra is missing. It is one day: 24 × 60 × 60 × 1000 = 86,400,000
			// ms.
			final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((null == filename) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
			// A cancel received while loading turns the result into CANCELLED_LOADING, even if a
			// playlist was read. The expander may be left over from an earlier EXPAND handled by
			// this instance.
			if ((cancelRequested) || ((null != loader) && (loader.isCancelled())) || ((null != expander) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist) {
				if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1611547392_dac42e5a4f_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist sourcePlaylist = Audioplayer_1611547392_dac42e5a4f_PlaylistManager.currentPlaylist;
			if (null == sourcePlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured before expanding, so error broadcasts can name the source playlist even
			// when expansion returns nothing.
			final String playlistID = sourcePlaylist.id;
			// Callers must supply all four array resource IDs. Resources.getStringArray throws
			// NotFoundException for an ID that names no array, and 0 is the default here.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A null filename gives true on the left side, so saving can still be requested.
		    // savePlaylist then rejects the null and reports ERROR_SAVING.
		    final boolean savePlaylistAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    Playlist playlist;
		    if (cancelRequested) {
		    	playlist = null;
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, sourcePlaylist.id);
		    	return;
		    } else if (null == sourcePlaylist) {
		    	playlist = null;
		    } else {
				Resources res = getResources();
				if (null == res) {
					playlist = null;
				} else {
					// The expander is kept in a field so that onStartCommand or onDestroy can
					// cancel it while expand runs on this thread.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (null == expander) {
						playlist = null;
					} else {
						final String[] files = res.getStringArray(filesResID);
						final String[] titles = res.getStringArray(titlesResID);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expanded playlist takes its metadata from the source playlist, and
						// expand supplies only the tracks.
						expander.author = sourcePlaylist.author;
						expander.description = sourcePlaylist.description;
						expander.category = sourcePlaylist.category;
						expander.imagePath = sourcePlaylist.imagePath;
						playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
		    } 
			// Cancellation is checked before the null result, so a cancelled expansion is reported
			// as cancelled rather than as an error.
			if ((null != expander) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			} else {
				// On success, AudioService is told first, then the shared playlist is replaced and
				// receivers are notified. Last, the optional save moves the status on to SAVING
				// and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1611547392_dac42e5a4f_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (savePlaylistAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left. If there
			// is none, the job ends in ERROR_SAVING.
			savePlaylist(Audioplayer_1611547392_dac42e5a4f_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	/**
	 * Runs on the main thread for each start request, before the intent joins the worker's queue.
	 * Handling cancel here reaches a job that is already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
        if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelRequested = true;
    		if (null != loader) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (null != expander) {
    			expander.cancel();
    		}
    		// Stopping leads to onDestroy. The cancel intent is still passed on to the queue
    		// below, where onHandleIntent ignores it.
    		stopSelf();
        }
		return super.onStartCommand(intent,flags,startId);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored status, so the answer reflects the last status written, even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Treats EXPANDING as a saving state too, since an EXPAND intent may save when it finishes.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

 }
