/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome to in-app receivers through LocalBroadcastManager. Every
 * step goes through setStatus, which keeps the status in a field and also writes it to private
 * SharedPreferences, so the static is… helpers can read progress from any context without the
 * service instance. The loaded or expanded playlist is kept in a static field shared with the rest
 * of the package. A cancel intent is handled on the main thread in onStartCommand, which flags the
 * running loader or expander so the worker can notice and report cancellation.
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

public class Audioplayer_1611548574_43fc75f302_PlaylistManager extends IntentService {

    /**
     * The string passed to the superclass names the worker thread that IntentService creates to
     * run onHandleIntent.
     */
    public Audioplayer_1611548574_43fc75f302_PlaylistManager() {
        super("Audioplayer_1611548574_43fc75f302_PlaylistManager");
    }

    /**
     * Every action, broadcast and preference-file name below is built by appending a suffix to
     * this string, so changing it renames all of them together.
     */
    public static String getPackagePrefix() {
        return "com.app.thecarpentersalbumscollections.Audioplayer_1611548574_43fc75f302.PlaylistManager.";
    }

    /**
     * Static initialisers run in textual order, so this field must stay above the constants that
     * concatenate it.
     */
    private static final String PACKAGE_PREFIX = getPackagePrefix();

    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is instead intercepted in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
        PACKAGE_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
        PACKAGE_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
        PACKAGE_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
        PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
        PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The preferences file name is the prefix with its final character, the trailing dot, removed.
     */
    private static final String PREFS =
        PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);

    private static final String PREF_STATUS =
        "STATUS";

    /**
     * Written on the main thread and read on the worker thread, so it is volatile; it is
     * only ever set to true.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, which run on the main
     * thread, can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast method depends on that having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Extra keys shared by request intents and result broadcasts; the filename and status keys
     * appear in both directions.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
        "com.app.thecarpentersalbumscollections.PlaylistManager.extra.STATUS";

    /**
     * Equals 24 × 60 × 60 × 1000, one day in milliseconds; it applies only when a load intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives this service instance and is visible to other classes in
     * the package.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences file or the key is missing; otherwise the stored name
     * is turned back into the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs =
            context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (playlistManagerPrefs != null
                && playlistManagerPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                playlistManagerPrefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Stores the enum constant's name so readStatus can rebuild it with valueOf; commit writes
     * synchronously on the calling thread.
     */
    private void saveStatus(String prefName, PlaylistStatus prefValue) {
        // request a shared preferences file in private mode, i.e. only readable
        // by the calling application
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null) {
            // retrieve an Editor interface for the preferences object to modify
            // them
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // write the values
                editor.putString(prefName, prefValue.name());
                // apply the changes
                editor.commit();
            }
        }
    }

    /**
     * Passing the service class makes the intent explicit; a max age of 0 turns off the staleness
     * check in loadPlaylist, so any saved file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // first input parameter is the action
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1611548574_43fc75f302_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no usable playlist is produced; the caller reads the status set here
     * to learn why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // load playlist
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading so the age is measured from the start of the load.
                long loadTime = System.currentTimeMillis();
                loader.readFile(this, filename);
                // On cancel or a loader-reported error, null is returned without changing the
                // status, so it stays LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    return playlist;
                }
                long playlistAge = loadTime - loader.savedAtMillis;
                // For example, loadTime 100000 and savedAtMillis 40000 give an age of 60000: stale
                // with maxAge 50000, fresh with the one-day default. A negative age, a save time
                // in the future, also counts as stale, and maxAge 0 skips the check.
                if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told before the loaded broadcast is sent in onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Failure sets ERROR_SAVING and broadcasts an error carrying the filename, but no playlist id;
     * success broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        boolean saveFailed = false;
        // A null playlist, for instance when ACTION_SAVE arrives before anything was loaded, is
        // treated as a save failure.
        if (newPlaylist == null
                || filename == null
                || "".equals(filename)) {
            saveFailed = true;
        } else {
            // While the status is SAVING, onDestroy leaves the loader alone so a write in progress
            // is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            // save playlist
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                saveFailed = true;
            }
        }
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast manager must exist before onHandleIntent runs, since every result is sent
     * through it.
     */
    @Override public void onCreate() {
        super.onCreate();
        // get global local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker is still busy, so cancellation is done by
     * changing the loader state and calling cancel on the expander.
     */
    @Override public void onDestroy() {
        // leave the playlist loader alone while the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // cancel the playlist loader if it is still working
            if (loader != null
                    && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // cancel the playlist expander if it is still working
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }

        // destroy playlist manager
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order the intents were
     * started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so even a request with no filename passes
                // through LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, so the one-day default applies only to
                // load intents built some other way.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist loadedPlaylist =
                        loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through the error broadcast and not as
                    // not-loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // broadcast playlist not loaded status
                        Intent playlistNotLoadedIntent = new Intent();
                        // Carries the current status, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // so receivers can tell why nothing was loaded.
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.
                            addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.
                                putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.
                                putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            // broadcast playlist loaded intent
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.
                                addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            playlistLoadedIntent.
                                putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.
                                putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename ends here without any read being tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the cancel check, so a cancelled expand still passes through
                // EXPANDING first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylistRef = getCurrentPlaylist();
                if (currentPlaylistRef != null) {
                    // Kept so the error broadcasts below can name the playlist that was being
                    // expanded.
                    String oldPlaylistId = currentPlaylistRef.id;
                    final int playlistRootFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename (null) still passes the empty-string test; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    final boolean savePlaylist =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                    Playlist expandedPlaylist = null;
                    // This flag is checked only once, before expansion starts; later cancels reach
                    // the expander through expander.cancel().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistRef.id);
                        return;
                    } else if (currentPlaylistRef != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // expand playlist
                            expander = new Playlist.PlaylistExpander(
                                currentPlaylistRef.id,
                                currentPlaylistRef.name);
                            if (expander != null) {
                                // Missing resource-id extras default to 0; the four arrays go to
                                // expand in the order files, titles, descriptions, track types.
                                String[] rootFiles = res.getStringArray(
                                    playlistRootFilesResId);
                                String[] titles = res.getStringArray(
                                    playlistTitlesResId);
                                String[] descriptions = res.getStringArray(
                                    playlistDescriptionsResId);
                                String[] trackTypes = res.getStringArray(
                                    playlistTrackTypesResId);

                                // copy the attributes of the current playlist
                                expander.author =
                                    currentPlaylistRef.author;
                                // The expander receives only the id and name in its constructor,
                                // so the remaining attributes are copied here to carry over to the
                                // expanded playlist.
                                expander.category =
                                    currentPlaylistRef.category;
                                expander.imagePath =
                                    currentPlaylistRef.imagePath;
                                expander.description =
                                    currentPlaylistRef.description;

                                // expand playlist
                                expandedPlaylist =
                                    expander.expand(rootFiles,
                                        titles, descriptions,
                                        trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expansion is reported even if
                    // a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    // On success the audio service is notified first, then the shared playlist is
                    // replaced and broadcast, and only then is an optional save done.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // playlist was expanded
                        // notify audio service of playlist expansion
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // broadcast playlist expanded intent
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.
                                addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later
                            // ACTION_SAVE writes the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            playlistExpandedIntent.
                                putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                playlistExpandedIntent);
                        }

                        // save expanded playlist if necessary
                        if (savePlaylist) {
                            // Sets SAVING, then SAVED or ERROR_SAVING, overwriting the EXPANDED
                            // status set above.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // The error broadcast carries the original playlist id but no filename.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded yet; neither a filename nor an id
                    // is available for the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared, possibly one replaced by an earlier
                // expand.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work that is
     * already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Besides setting the flag, the running loader and expander are signalled directly,
            // since the worker checks them rather than the flag at most points.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // request that the service stops
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued; in onHandleIntent it
        // matches no action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        // broadcast playlist saved intent
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.
            addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.
            putExtra(EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(
            playlistSavedIntent);
    }

    /**
     * Includes the current status, so the status must be set before calling; each id extra is
     * added only when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {

        // broadcast error intent
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.
            addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Both copies are updated together: the field for this instance's broadcasts and onDestroy,
     * the preference for the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
}
