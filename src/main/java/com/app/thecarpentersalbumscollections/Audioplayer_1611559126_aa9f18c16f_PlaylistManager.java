/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * keeps the last loaded or expanded playlist in a static field that later expand and save requests
 * read. Load, expand and save each set a status that is held in memory and also persisted to
 * private SharedPreferences, so other components can query it through the static getStatus,
 * isLoading, isExpanding and isBusy helpers without a running instance. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. Expand works on whatever
 * an earlier load or setCurrentPlaylist stored, so one of those has to come first. Cancel requests
 * are caught in onStartCommand, before they are queued, and set flags on the running loader or
 * expander.
 */
package com.app.thecarpentersalbumscollections;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.app.thecarpentersalbumscollections.Playlist.PlaylistExpander;
import com.app.thecarpentersalbumscollections.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1611559126_aa9f18c16f_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names only; intent extras use the separate prefix below.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.app.thecarpentersalbumscollections.Audioplayer_1611559126_aa9f18c16f.PlaylistManager.";
    /**
     * Name of the SharedPreferences file; the status is stored in it under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.app.thecarpentersalbumscollections.Audioplayer_1611559126_aa9f18c16f.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.app.thecarpentersalbumscollections.PlaylistManager.";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Actions handled by this service
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    // Broadcasts to report status
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
	/**
	 * The value that error and not-loaded broadcasts report; setStatus keeps it in step with the
	 * persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	/**
	 * current playlist in memory
	 */
	private static Playlist currentPlaylist = null;

    /**
     * The name passed to super names the worker thread.
     */
    public Audioplayer_1611559126_aa9f18c16f_PlaylistManager() {
        super("Audioplayer_1611559126_aa9f18c16f_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the file with the given name, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it; a max age of 0 turns off
        // the age check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611559126_aa9f18c16f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null when the file is missing, unreadable, stale, or when the loader stops early; in
	 * that last case the status stays LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before reading, so a slow read does not add to the measured age.
			long timeNow = System.currentTimeMillis();

			loader.readFile(this, filename);
			if (!loader.isCancelled() && !loader.hasError()) {
				long playlistAgeMillisecs = timeNow - loader.savedAtMillis;
				// With a one-day limit, a file saved 90,000,000 ms ago is stale, and so is one
				// whose saved time lies in the future (negative age); a limit of 0 or less skips
				// the check.
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					// we weren't cancelled but the playlist was too old
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// we weren't cancelled, the playlist wasn't stale, and we read it without error
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			// else loading was stopped; playlist is still null
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted copy, so it reflects the last setStatus call; a stored string that is
	 * not an enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
			// a previously saved status is available
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or an empty filename gives ERROR_SAVING and an error broadcast; success
	 * gives SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (null == playlist || null == playlistFilename || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// save to the given input filename
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.writeFile(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus already sees the new value when the
				// following broadcast arrives.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of failure, so listeners can tell which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFilename) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, while isBusy covers SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so onCreate must run before any request is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// stop unfinished work, but let a running save complete
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// loadPlaylist and onHandleIntent check isCancelled afterwards, skip building a
			// playlist and report CANCELLED_LOADING.
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		// The expander is cancelled only while it is still preparing or expanding.
		if (null != expander && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoading turns true at once.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, this falls back to one day; createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading returns, so even a fully read playlist is dropped and
				// reported as CANCELLED_LOADING once any cancel flag is set.
				if (cancelled || (loader != null && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null == loadedPlaylist) {
					// report that no playlist was loaded
					Intent nextIntent = new Intent();
                    nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is the one loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader stopped with an error.
					nextIntent.putExtra(EXTRA_STATUS, status.name());
					nextIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(nextIntent);
				}
				else {
					Intent nextIntent = new Intent();
					nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// save the loaded playlist
					currentPlaylist = loadedPlaylist;
					nextIntent.putExtra(EXTRA_FILENAME, filename);
					// Receivers can match this id against getCurrentPlaylist.
					nextIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(nextIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				final String playlistId = playlistToExpand.id;
				// A missing extra leaves 0, and getStringArray rejects that id with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Example: an empty filename with the flag true gives false. A null filename
			    // passes this test, and savePlaylist then reports ERROR_SAVING.
			    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// The cancel flag is checked before any resources are read.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final PlaylistExpander playlistExpander = expander;
							// Copies the source metadata so the expanded playlist keeps it; the id
							// and name went to the constructor.
							playlistExpander.category = playlistToExpand.category;
							playlistExpander.author = playlistToExpand.author;
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.imagePath = playlistToExpand.imagePath;
							// The four arrays are passed by position, so their order here must
							// match the expand parameters.
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}
				// Cancellation wins over any result the expander produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears about the expansion before currentPlaylist is replaced
					// and the broadcast is sent.
					AudioService.onPlaylistExpanded(newPlaylist);
					// report the expanded playlist
					Intent nextIntent = new Intent();
					nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// save the expanded playlist
					currentPlaylist = newPlaylist;
					nextIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcastManager.sendBroadcast(nextIntent);

					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filenameToSave);
			} else if (ACTION_CANCEL.equals(action)) {
				// this worker is blocked while a task runs, so cancelling is handled in onStartCommand
			}
		}
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with a task.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (null != loader) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation
				// checks.
				stopSelf();
			}
		}
		// Every intent, cancel included, still goes to super, which queues it for onHandleIntent;
		// there the cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
