/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the job
 * from the action string of each queued intent. Every step records its progress through setStatus,
 * which updates a volatile field and also persists the status name to SharedPreferences so the
 * static query methods can read it from any ContextWrapper. Results go out as local broadcasts,
 * and a successfully loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE later read. CANCEL is intercepted in onStartCommand on the main thread, setting
 * flags that the worker checks after it finishes loading or expanding.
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

public class Audioplayer_1611559807_44f72d983c_PlaylistManager extends IntentService {
    public Audioplayer_1611559807_44f72d983c_PlaylistManager() {
        super("Audioplayer_1611559807_44f72d983c_PlaylistManager");
    }

    /**
     * Shared by every instance of the service and null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called; EXPAND fails with ERROR_EXPANDING and SAVE with ERROR_SAVING
     * while it is null.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Puts 0 in the max-age extra, which loadPlaylist treats as no age limit; an intent without
     * that extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.action.LOAD", null, context, Audioplayer_1611559807_44f72d983c_PlaylistManager.class);
        intent.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever no fresh playlist was built: file missing (NOT_FOUND), read failure
     * (ERROR_LOADING), too old (STALE), or a loader that reports cancellation or an error, in
     * which case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long modDate = loader.savedAtMillis;
                    // Age is measured from the time captured before reading the file; for example,
                    // saved 3,600,000 ms earlier with a max age of 86,400,000 gives FRESH, while a
                    // save time later than now gives a negative age and is STALE whenever a
                    // positive max age applies.
                    long age = now - modDate;
                    // A max age of 0 or less disables the staleness check
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than any instance field, so callers can query it without
     * the service running; it yields UNKNOWN if nothing was ever stored, and Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper oContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = oContextWrapper.getSharedPreferences("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix followed by
     * "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Volatile because onStartCommand and onDestroy, running on the main thread, change its state
     * while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast carrying that filename; otherwise the status goes SAVING, then SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer, so a CANCEL arriving during the write marks
            // this writer as cancelled, while onDestroy leaves it alone as long as the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(list);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so setStatus has to run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private LocalBroadcastManager broadcastManager;

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit rather than apply, so the value is written synchronously and getStatus sees it
     * as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by this same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The broadcast carries the current status name as the error reason; filename and playlist id
     * are added only when non-null, for example EXPAND errors send only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper oContextWrapper) {
        return (getStatus(oContextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other two checks, this compares against the persisted status, so it reflects the
     * last step recorded by any instance of the service.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper oContextWrapper) {
        PlaylistStatus status = getStatus(oContextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper oContextWrapper) {
        PlaylistStatus status = getStatus(oContextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast method dereferences this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its writer is allowed to finish; in any other state a
        // reading or writing loader is marked cancelled, and an active expander is cancelled
        // regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over the result, so a playlist that was
                    // already built and handed to AudioService is still reported as
                    // CANCELLED_LOADING and is not stored in currentPlaylist.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Stored before sending, so receivers of PLAYLIST_LOADED can fetch it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Reached when no playlist came back and nothing was cancelled; the STATUS
                        // extra tells receivers why, for example NOT_FOUND or STALE.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local reference, so a setCurrentPlaylist call made during expansion
                // does not change the playlist being expanded or the id in its broadcasts.
                Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = tempPlaylist.id;
                    Playlist playlist = null;
                    // Each resource id falls back to 0 when its extra is missing, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    int filesResId = intent.getIntExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResId = intent.getIntExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResId = intent.getIntExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            trackTypesResId = intent.getIntExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a filename other than the empty string; a null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    }
                    else if (tempPlaylist == null) {
                        playlist = null;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        }
                        else {
                            // Kept in a field rather than a local so that a CANCEL handled in
                            // onStartCommand can reach it while expansion is still running.
                            expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
                            if (expander == null) {
                                playlist = null;
                            }
                            else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = tempPlaylist.author;
                                expander.imagePath = tempPlaylist.imagePath;
                                expander.description = tempPlaylist.description;
                                expander.category = tempPlaylist.category;
                                // The expanded playlist gets its tracks from the four resource
                                // arrays, while its author, image path, description and category
                                // come from the current playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancelled expander wins over any result, so a playlist built just before
                    // the cancel is dropped and not stored.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist before currentPlaylist is
                        // replaced and before PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist under the filename from this same EXPAND
                            // intent, moving the status on from EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and may immediately replace it with ERROR_SAVING
                // if currentPlaylist is null or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.app.thecarpentersalbumscollections.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued, so CANCEL can act
     * while a LOAD or EXPAND is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.app.thecarpentersalbumscollections.Audioplayer_1611559807_44f72d983c.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation of any
                // active loader or expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed on to be queued, so CANCEL also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
