/*
 * A background IntentService that loads a playlist from a file, builds an expanded playlist from
 * four string-array resources, and writes playlists back to files. Requests are queued to the
 * single worker thread in onHandleIntent, while CANCEL is acted on at once in onStartCommand,
 * which flags the running loader or expander. The step reached is kept in the status field and
 * also written to private preferences, so other components can query it through the static
 * readStatus and is… helpers. A static current playlist links the three actions: load and expand
 * set it, and expand and save read it. Results go out as local broadcasts.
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

/**
 * Loads, expands and saves playlists in the background.
 * 
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

	/**
	 * Each incoming action and outgoing broadcast is this prefix followed by one of the suffix
	 * constants below, so senders and receivers must match the full joined string.
	 */
	private static final String ACTION_PREFIX = "com.app.thecarpentersalbumscollections.Audioplayer_1611561866_7e83ad4f6a.PlaylistManager.";
	
	private static final String ACTION_CANCEL = "action.CANCEL";
	
	private static final String ACTION_LOAD = "action.LOAD";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_EXPAND = "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = "action.SAVE";

	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	
	/**
	 * Extra keys carried on request intents and reply broadcasts; the resource-id extras are read
	 * only by the expand action.
	 */
	private static final String EXTRA_FILENAME = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	//a day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * Name of the private preferences file that holds the last status written by writeStatus.
	 */
	private static final String PREFS_NAME = "com.app.thecarpentersalbumscollections.Audioplayer_1611561866_7e83ad4f6a.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives this service instance and is shared with other classes through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// initially unknown. 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//set when a cancel request arrives
	private volatile boolean cancelled;
	
	//used to load and save. 
	private volatile Playlist.PlaylistLoader loader;
	
	//used to manage expanding. 
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads the last status saved in the preferences.
	 * @param context the current context.
	 * @return the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if ((settings != null) && (settings.contains(PREF_STATUS)))
	    {
	    	String name = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    	// The stored value comes from status.name() in writeStatus, so it maps back to the
	    	// same enum constant.
	    	result = PlaylistStatus.valueOf(name);
	    }
	    return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * True if expanding a playlist.
	 * @param context the current context.
	 * @return true if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		// Reads the persisted status rather than the field, so it works from any component without
		// a service instance.
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	/**
	 * True if either loading or expanding a playlist.
	 * @param context the current context.
	 * @return true if either loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True if either saving or expanding a playlist.
	 * @param context the current context.
	 * @return true if either saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * default constructor.
	 */
	public Audioplayer_Service_PlaylistManager() {
		super("Audioplayer_1611561866_7e83ad4f6a_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the file was read without error or cancellation and is fresh
	 * enough; otherwise it returns null, and the status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = (now - loader.savedAtMillis);
					// A maxAgeMillis of zero or less accepts any age. For example, with the
					// one-day default of 86,400,000 ms, a file saved two hours earlier has an age
					// of 7,200,000 and is FRESH. A savedAtMillis later than now gives a negative
					// age, so the file is STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught before the general
				// handler to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return result;
	}
	
	/**
	 * Any failure, including a null playlist or a null or empty filename, ends with ERROR_SAVING
	 * and an error broadcast; success ends with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a CANCEL or onDestroy during the write sees
			// this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * The field feeds the status extra on broadcasts, and the preference serves the static
	 * queries; both are updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Every error broadcast carries the current status name, so a receiver can tell a cancel from
	 * a failure. The filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// The action string is the same as ACTION_PREFIX plus ACTION_LOAD, so onHandleIntent
		// routes it to the load branch.
		Intent result = new Intent("com.app.thecarpentersalbumscollections.Audioplayer_1611561866_7e83ad4f6a.PlaylistManager.action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so an intent from here loads a saved file
		// however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		//if the service is destroyed, don't interrupt a save.
		if (status != PlaylistStatus.SAVING) {
			// A write in progress is left to finish; only a loader that is reading, or writing
			// while the status is not SAVING, is marked cancelled.
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * Handles the load, expand and save requests.
     * 
     * @param intent
     *            The Intent describing the work to do.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread one request at a time; the volatile fields let
		// onStartCommand on the main thread signal this thread while it runs.
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + ACTION_LOAD).equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the one-day default applies; createLoadIntent always
				// sends zero instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel reported by the flag, the loader or a leftover expander wins over
					// any result, even a playlist that was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								//load was successful
								Intent replyIntent = new Intent();
								replyIntent
										.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
								replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success, so a failed
								// load leaves the previous one in place.
								setCurrentPlaylist(playlist);
								replyIntent.putExtra(EXTRA_FILENAME, filename);
								replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(replyIntent);
							}
						} else {
							//the playlist was stale, missing or could not be read
							Intent replyIntent = new Intent();
							replyIntent
									.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
							// tells the receiver why nothing was loaded. If the read was cut short
							// without an exception, it is still LOADING.
							replyIntent.putExtra(EXTRA_STATUS, status.name());
							replyIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(replyIntent);									
						}						
					}
				}
			} else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
				// Expanding needs a current playlist, normally set by an earlier load; without one
				// the request ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					Resources resources = null;
					boolean saveAfterExpanding = false;
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						//cancelled by a CANCEL request.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// The new expander keeps the current playlist's id and name, so the
							// expanded playlist has the same id, and receivers can match it to the
							// loaded one.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								//copy the values shared with the current playlist
								expander.author = currentPlaylist.author;
								expander.imagePath = currentPlaylist.imagePath;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								// The four arrays are passed in a fixed order: files, titles,
								// descriptions, track types.
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}					
					}
					// A cancel that arrives during expand is seen here, after expand returns.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							//expansion was successful
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist, which replaces the current one just below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent replyIntent = new Intent();
								replyIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
								replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes the current one before
								// PLAYLIST_EXPANDED is sent, so a receiver that calls
								// getCurrentPlaylist gets it.
								setCurrentPlaylist(playlist);
								replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(replyIntent);
							}
							//see if we have been asked to save after expanding.
							if (saveAfterExpanding) {
								//this will set the status, broadcast and make another loader. 
								savePlaylist(playlist, filename);
							}
						} else {
							//expansion failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((ACTION_PREFIX + ACTION_SAVE).equals(action)) {
				// Saves whatever playlist is current when the request is reached in the queue,
				// which may be the result of an earlier expand.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
				//handled in onStartCommand
			}
		}
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because the worker may be busy with a long
			// load or expand; the queued copy does nothing in onHandleIntent.
			if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader's state field is set directly, and the loader is expected to
					// check it while it reads or writes.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any active expander a
				// second time.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to IntentService so it is queued and the
		// start id is tracked.
		return super.onStartCommand(intent, flags, startId);
	}

}
