/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker. It keeps one
 * current playlist in a static field that outlives each service instance. Each job records a
 * status, which updateStatus mirrors into private shared preferences so that readStatus and the
 * isLoading, isExpanding and isSaving checks can read it from other components. Loading reads a
 * file through a PlaylistLoader and, when a positive maximum age is given, rejects saves older
 * than it; expanding builds a playlist from four string-array resources through a PlaylistExpander
 * and can save it afterwards. Results go out as local broadcasts, and a cancel intent flags the
 * running loader and expander from the main thread.
 */
package com.app.thecarpentersalbumscollections;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611633424_3ac43a06c2_PlaylistManager extends IntentService {



    /**
     * Written by the worker thread through updateStatus and read in onDestroy and broadcastError;
     * volatile makes the latest value visible across those threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static, so the playlist set by a load or expand stays available to getCurrentPlaylist, later
     * EXPAND and SAVE jobs and other components after this service instance stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Each action name starts with the string returned by getActionPrefix, as do the broadcast
     * action names below; the extra keys use a shorter prefix.
     */
    private static final String ACTION_LOAD = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Replaced by each load or save job on the worker thread, and flagged as cancelled from the
     * main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age, unlike an intent without
     * the extra, which falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611633424_3ac43a06c2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the created playlist only when the loader finished without cancel or error and the
     * save is young enough. Example: loaded at 1,000,000 ms and saved at 400,000 ms gives an age
     * of 600,000 ms, accepted under the one-day default of 86,400,000 ms. A save time later than
     * the load time gives a negative age, which counts as STALE unless the maximum is 0 or below.
     * If the loader was cancelled or reports an error, no status is written here and null is
     * returned.
     */
    private Playlist loadPlaylist(final String filename, final long persistenceMsecsMax) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long date_loaded = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (!loader.isCancelled() && !loader.hasError()) {
                final long date_saved = loader.savedAtMillis;
                long persistence_msecs = date_loaded - date_saved;
                if (persistenceMsecsMax <= 0 || (persistence_msecs >= 0 && persistence_msecs <= persistenceMsecsMax)) {
                    playlist = loader.createPlaylist(this);
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // stores it in currentPlaylist and broadcasts it.
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    updateStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that persistStatus last committed, so it reflects the most recent job even
     * from another component. Without a stored value it returns UNKNOWN; a stored string that
     * names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE jobs work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1611633424_3ac43a06c2_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without writing anything. On success the status passes through SAVING to SAVED before the
     * saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.writeFile(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must update the status before calling broadcastError, because that method copies the
     * current status name into its intent.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.app.thecarpentersalbumscollections.Audioplayer_1611633424_3ac43a06c2.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                String value = status.name();
                prefs_editor.putString(key, value);
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                prefs_editor.commit();
            }
        }
    }

    /**
     * Receivers learn what failed from the status extra, for example ERROR_SAVING or
     * CANCELLED_EXPANDING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, and isSaving below counts it as saving too, since an expand job
     * may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1611633424_3ac43a06c2_PlaylistManager() {
        super(Audioplayer_1611633424_3ac43a06c2_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because each broadcast helper uses it; local broadcasts
        // reach only receivers registered in this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a writing loader is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            // If we are loading a playlist, we should cancel and clean up.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so load, expand and
     * save jobs never overlap within one instance. A cancel intent also reaches this method but
     * matches no branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day.
            final long max_persistence_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            final Playlist result;
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else {
                result = loadPlaylist(filename, max_persistence_msecs);
            }
            // Checked after the load returns, so a cancel that arrived during reading reports
            // CANCELLED_LOADING even if a playlist was created.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (result != null) {
                if (result != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is switched before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist see the new playlist.
                    currentPlaylist = result;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, result.id);
                    broadcaster.sendBroadcast(i);
                }
            }
            else {
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist expanded_playlist;
            final Playlist currentPlaylist = Audioplayer_1611633424_3ac43a06c2_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept before currentPlaylist is replaced, so error broadcasts name the playlist that
            // was being expanded.
            final String old_playlist_id = currentPlaylist.id;
            // Each of the four ids must name a string-array resource; a missing extra reads as 0,
            // which getStringArray cannot resolve.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty check, so the save flag alone decides, and
            // savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean should_save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                expanded_playlist = null;
                return;
            }
            else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expanded playlist keeps the current playlist's id and name, and the
                    // lines below copy its description, image path, author and category.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(files_res_id);
                        final String[] titles = resources.getStringArray(titles_res_id);
                        final String[] descriptions = resources.getStringArray(descriptions_res_id);
                        final String[] track_types = resources.getStringArray(track_types_res_id);
                        expander.description = currentPlaylist.description;
                        expander.imagePath = currentPlaylist.imagePath;
                        expander.author = currentPlaylist.author;
                        expander.category = currentPlaylist.category;
                        expanded_playlist = expander.expand(files, titles, descriptions, track_types).toPlaylist();
                    }
                    else {
                        expanded_playlist = null;
                    }
                }
                else {
                    expanded_playlist = null;
                }
            }
            else {
                expanded_playlist = null;
            }
            // The expander can be cancelled from the main thread while expand runs, so this check
            // comes after the expansion and before the result is published.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old_playlist_id);
                return;
            }
            if (expanded_playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // This receives the expanded playlist. The static field is switched to it a few
                // lines below.
                AudioService.onPlaylistExpanded(expanded_playlist);
                if (expanded_playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1611633424_3ac43a06c2_PlaylistManager.currentPlaylist = expanded_playlist;
                    i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    broadcaster.sendBroadcast(i);
                }
                // Saving after an expand leaves the persisted status at SAVED or ERROR_SAVING
                // rather than EXPANDED.
                if (should_save_after_expanding) {
                    savePlaylist(expanded_playlist, filename);
                }
            }
            else { // expanded_playlist == null.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, old_playlist_id);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current, whether it came from a load, an expand or
            // setCurrentPlaylist; with none set, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = Audioplayer_1611633424_3ac43a06c2_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                // Canceling the loader task will clean up.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, but this request lets
            // the service stop once it has no other work left.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
