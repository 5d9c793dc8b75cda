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

/**
 * Loads, expands and saves playlists in a background IntentService and reports the results
 * via local broadcasts.
 */

public class AudioplayerPlaylistManager extends IntentService {

	/** broadcast intents */
	public static final String
		/** intent to broadcast having loaded the playlist */ BROADCAST_PLAYLIST_LOADED = "com.app.thecarpentersalbumscollections.Audioplayer_1611562264_596b1d1fca.PlaylistManager.broadcast.PLAYLIST_LOADED",
		/** intent to broadcast if the playlist was not loaded */ BROADCAST_PLAYLIST_NOT_LOADED = "com.app.thecarpentersalbumscollections.Audioplayer_1611562264_596b1d1fca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		/** intent to broadcast if the playlist was saved */ BROADCAST_PLAYLIST_SAVED = "com.app.thecarpentersalbumscollections.Audioplayer_1611562264_596b1d1fca.PlaylistManager.broadcast.PLAYLIST_SAVED",
		/** intent to broadcast if loading, expanding or saving failed or was cancelled */ BROADCAST_ERROR = "com.app.thecarpentersalbumscollections.Audioplayer_1611562264_596b1d1fca.PlaylistManager.broadcast.ERROR",
		BROADCAST_PLAYLIST_EXPANDED = "com.app.thecarpentersalbumscollections.Audioplayer_1611562264_596b1d1fca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String
		/** intent extra for events */ EXTRA_STATUS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.STATUS",
		/** the extra including the filename for which the broadcast event happened */ EXTRA_FILENAME = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME",
		/** the extra including the playlist id of the currently loaded or unloaded playlist */ EXTRA_PLAYLIST_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID",
		/** intent extra for expanding */ EXTRA_FILES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		/** extra for saving the playlist after it was expanded */ EXTRA_SAVE_AFTER_EXPANDING = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		/** extra for giving a maximum age for an already downloaded playlist */ EXTRA_MAX_AGE_MILLISECS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String
		/** name of the shared preferences and prefix of actions and broadcasts */
		PLAYLIST_MANAGER = "com.app.thecarpentersalbumscollections.Audioplayer_1611562264_596b1d1fca.PlaylistManager",
		/** intent action to invoke this playlist manager */
		ACTION = PLAYLIST_MANAGER + ".action",LOAD = ACTION + ".LOAD", EXPAND = ACTION + ".EXPAND", SAVE = ACTION + ".SAVE", CANCEL = ACTION
				+ ".CANCEL",
		STATUS = "STATUS";

	/** one day maximum age for downloaded playlists */
	static final long DOWNLOAD_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
		
	/**
	 * Held statically so the loaded or expanded playlist outlives each service instance; LOAD and
	 * EXPAND replace it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1611562264_596b1d1fca_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** set once a cancel action was received */
	private volatile boolean cancelled;

	/** help managing local broadcast */
	private LocalBroadcastManager broadcasts;
	
	/**
	 * Volatile for the same reason as expander; replaced on every load and every save, so a cancel
	 * reaches whichever job is current.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Mirrors the value persisted by setStatus; other components read the persisted copy through
	 * getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * get the load intent
	 * 
	 * @param playlistInputFile
	 *        the playlist input file
	 * @return the intent invoking the load action
	 */
	static Intent createLoadIntent(Context c, String playlistInputFile) {
		final Intent i = new Intent(LOAD, null, c, AudioplayerPlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistInputFile);
		// a maximum age of 0 accepts a playlist of any age:
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Load a playlist. Be sure to run this inside an IntentService.
	 * 
	 * @param filename
	 *        input filename
	 * @param maxAgeMillisecs
	 *        maximum age of downloaded playlist to accept; in case of 0, any age is accepted
	 * @return the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Parses only when the loader is neither cancelled nor failed and the age check passes; every
		// other path returns null with the reason left in status.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so the age is measured from the start of this call.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// check if this download is too long ago for the maximum allowed age:
					long age = now - loader.savedAtMillis; // a negative age means the clocks differ
					// Example: maxAge 86,400,000 (one day) and a timestamp 25 hours old give age
					// 90,000,000, so the status is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it works from any component with a Context; valueOf throws
	 * IllegalArgumentException for a stored name outside the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// by default use unknown
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = c.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (p != null && p.contains(STATUS)) {
			result = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast;
	 * success returns early to skip that path.
	 */
	private void savePlaylist(Playlist p, String outputFile) {
		if (p != null && outputFile != null && !"".equals(outputFile)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(outputFile);
				return; // do not fail
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFile, null);
	}

	/**
	 * The field is set before the write, so EXTRA_STATUS in later broadcasts matches the persisted
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcasts.sendBroadcast(i);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value once this returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcasts.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// obtain a reference to the broadcast manager:
		broadcasts = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DOWNLOAD_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge);
					// A cancelled loader counts here, like the cancel flag.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// broadcast the loaded playlist
						if (p != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can read it through
							// getCurrentPlaylist.
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcasts.sendBroadcast(i);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells them
						// apart.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcasts.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = getCurrentPlaylist();
				if (current != null) {
					// Kept for the broadcasts below, because currentPlaylist is replaced by the
					// expanded playlist.
					final String playlistId = current.id;
					// All four ids are needed; a missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0), descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResourceId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so with the flag set savePlaylist is
					// still called and reports ERROR_SAVING.
					boolean saveToNativeFormat = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								final String[] filePaths = r.getStringArray(filesResourceId), titles = r.getStringArray(titlesResourceId), descriptions = r
										.getStringArray(descriptionsResourceId), trackTypes = r.getStringArray(trackTypesResourceId);
								expander.author = current.author;
								expander.description = current.description;
								expander.category = current.category;
								expander.imagePath = current.imagePath;
								p = expander.expand(filePaths, titles, descriptions, trackTypes).toPlaylist();
							}
						} // else fail
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which becomes current just
							// below.
							AudioService.onPlaylistExpanded(p);
							if (p != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(p);
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcasts.sendBroadcast(i);
							}
							// Saving happens only after the EXPANDED broadcast has gone out.
							if (saveToNativeFormat) {
								savePlaylist(p, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the running job; super still queues it, and there it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				// Stays true for the rest of this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
