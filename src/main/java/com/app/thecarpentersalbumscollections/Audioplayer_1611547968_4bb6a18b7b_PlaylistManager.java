/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as local broadcasts. A
 * playlist that loads or expands successfully is kept in the static currentPlaylist, which EXPAND,
 * SAVE and other classes read. Each step records a PlaylistStatus in a field and in shared
 * preferences, so other components can poll it through readStatus. CANCEL is acted on in
 * onStartCommand on the main thread, flagging the loader or expander while an earlier intent is
 * still being handled.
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

public class Audioplayer_1611547968_4bb6a18b7b_PlaylistManager extends IntentService
{
   private static final String PACKAGE = "com.app.thecarpentersalbumscollections.Audioplayer_1611547968_4bb6a18b7b";

   private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";

   /**
    * Actions and broadcasts share ACTION_PREFIX, which getActionPrefix exposes so receivers can
    * match on it.
    */
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   public static final String EXTRA_PREFIX = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";   

   private static final String PREFERENCES_FILE_NAME = PACKAGE + ".PlaylistManager";
   private static final String PREFERENCE_STATUS = "STATUS";

   /**
    * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; this
    * class replaces it only after a successful load or expand.
    */
   private static Playlist currentPlaylist;

   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to cancel it.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Last status given to setStatus; error and NOT_LOADED broadcasts report its name, so setStatus
    * has to run before those broadcasts are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set only by a CANCEL intent and never cleared in this class, so every later load or expand
    * handled by the same instance ends as cancelled.
    */
   private volatile boolean cancelled;

   /**
    * Assigned in onCreate; keeps every broadcast inside the app process.
    */
   private LocalBroadcastManager broadcastManager;

   public Audioplayer_1611547968_4bb6a18b7b_PlaylistManager()
   {
      super("Audioplayer_1611547968_4bb6a18b7b_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the cache-age check in loadPlaylist, so a saved copy is accepted
    * however old it is.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Returns the built playlist, or null on cancel, loader error, stale copy or I/O failure. The
    * loader is kept in playlistLoader so a CANCEL can reach it mid-read. Only a stale copy, an
    * exception or success sets a status here; success sets FRESH and hands the playlist to
    * AudioService.
    */
   private Playlist loadPlaylist(String filename, long maxCacheAge)
   {
      Playlist playlist = null;
      
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader == null)
         return playlist;
      // The time is taken before reading, so age is measured from the start of the load.
      long time = System.currentTimeMillis();
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      try
      {
         playlistLoader.readFile(this, filename);
         if (playlistLoader.isCancelled() || playlistLoader.hasError())
            return playlist;
         
         // Reject a loaded copy that is older than maxCacheAge
         long age = time - playlistLoader.savedAtMillis;
         // Example: saved at 1,000, now 5,000, maxCacheAge 3,000 gives age 4,000, which is STALE.
         // A negative age, meaning a save time later than now, is rejected as well.
         if (maxCacheAge > 0L && (age < 0 || age > maxCacheAge))
         {
            this.setStatus(PlaylistStatus.STALE);
            return playlist;
         }
         playlist = playlistLoader.createPlaylist(this);
         
         this.setStatus(PlaylistStatus.FRESH);

         // AudioService hears of the playlist here, before onHandleIntent checks for a cancel and
         // stores it as currentPlaylist.
         AudioService.onPlaylistLoaded(playlist);
         return playlist;
      }
      catch (FileNotFoundException e)
      {
         // A missing file is an expected outcome, so no stack trace is printed.
         status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
         e.printStackTrace();
         status = PlaylistStatus.ERROR_LOADING;
      }
      
      this.setStatus(status);

      return playlist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (null == intent)
         return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         // LOADING is persisted first so isLoading reports true for the whole read.
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Without the extra, copies older than 86,400,000 ms (24 hours) are rejected.
         long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
         if (null == filename || "".equals(filename))
         {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         Playlist playlist = loadPlaylist(filename, maxCacheAge);
         // A cancel overrides even a successful load, leaving currentPlaylist unchanged. An
         // expander still flagged cancelled from an earlier EXPAND also counts.
         if (this.cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled()))
         {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }
         
         if (null != playlist)
         {
            if (null != playlist)
            {
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // Because currentPlaylist is replaced only here on success, later EXPAND and SAVE
               // intents work on this playlist.
               currentPlaylist = playlist;
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(broadcast);
            }
         }
         else
         {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // status is the field, holding whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         Playlist expanded = null;
         setStatus(PlaylistStatus.EXPANDING);
         final Playlist playlist = currentPlaylist;
         // EXPAND needs a loaded or externally set currentPlaylist; without one it fails with
         // neither filename nor id in the broadcast.
         if (null == playlist)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String playlistId = playlist.id;
         // A missing id defaults to 0, which names no resource, and getStringArray throws
         // Resources.NotFoundException for it, so callers must pass all four ids.
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         boolean save = false;
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saving needs the flag and a non-empty name. A null name passes this test, but
         // savePlaylist then rejects it with ERROR_SAVING.
         if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            save = true;
         
         // A cancel that arrived before expansion began stops here and reports the original
         // playlist id.
         if (this.cancelled)
         {
            expanded = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
         }
         else if (null != playlist)
         {
            final Resources resources = this.getResources();
            if (null != resources)
            {
               // Kept in playlistExpander so CANCEL or onDestroy can stop expand mid-run. It
               // starts from the playlist's id and name, and the lines below copy its other
               // metadata.
               playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
               if (null != playlistExpander)
               {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  playlistExpander.author = playlist.author;
                  playlistExpander.category = playlist.category;
                  playlistExpander.description = playlist.description;
                  playlistExpander.imagePath = playlist.imagePath;
                  
                  expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
               }
            }
         }
         
         // If the expander was cancelled during expand, any result is dropped and currentPlaylist
         // keeps the unexpanded playlist.
         if (null != playlistExpander)
         {
            if (playlistExpander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
         }
         
         if (null != expanded)
         {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is passed the expanded playlist. currentPlaylist switches to it only
            // below.
            AudioService.onPlaylistExpanded(expanded);
            
            if (null != expanded)
            {
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               currentPlaylist = expanded;
               broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
               broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast and moves the status on to SAVING, then
            // to SAVED or ERROR_SAVING.
            if (save)
               savePlaylist(expanded, filename);
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }         
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever currentPlaylist holds; a null playlist or filename ends in ERROR_SAVING.
         final Playlist playlist = currentPlaylist;
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Cancelling is handled in onStartCommand
      }
   }
   
   /**
    * Writes through a new PlaylistLoader wrapping the playlist, stored in playlistLoader so a
    * CANCEL can flag it. Success broadcasts SAVED with the filename, and an IOException broadcasts
    * an error.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (null == playlist || null == filename || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (null == playlistLoader)
         return;
      
      try
      {
         playlistLoader.writeFile(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * Changes what the next EXPAND or SAVE in this service works on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   /**
    * Receivers must allow for filename and playlist id being absent, since each is added only when
    * non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcast.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcast);
   }

   private void broadcastSaved(String filename)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING, a loader that is writing is left running rather than cancelled
      // on destruction.
      if (this.status != PlaylistStatus.SAVING)
      {
         if (null != playlistLoader && (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      // An expander still preparing or expanding is cancelled whatever the status.
      if (null != playlistExpander && (playlistExpander.isPreparing() || playlistExpander.isExpanding()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Runs on the main thread as each intent arrives, before super queues it, so CANCEL takes
    * effect while an earlier intent is still on the worker.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (null != intent)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (null != playlistLoader)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != playlistExpander)
            {
               playlistExpander.cancel();
            }
            
            // stopSelf leads to onDestroy. The CANCEL intent is still passed to super and queued,
            // and onHandleIntent ignores it.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Every status change is written to preferences at once so the static readers below see it from
    * other components.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status; 
      saveStatus(PREFERENCE_STATUS, status);
   }

   private void saveStatus(String name, PlaylistStatus status)
   {
      SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
      if (null == preferences)
         return;

      SharedPreferences.Editor editor = preferences.edit();
      if (null == editor)
         return;

      editor.putString(name, status.name());
      // commit writes synchronously on the calling thread, so the stored status is current before
      // the next step runs.
      editor.commit();
   }

   /**
    * Returns UNKNOWN if nothing has been stored. valueOf throws IllegalArgumentException for a
    * stored name that is not a PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains(PREFERENCE_STATUS))
         status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
      return status;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts for isLoading and isSaving too, so isExpanding, isLoading and isSaving are
    * all true while an expand runs.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
}
