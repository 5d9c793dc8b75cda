/*
 * Runs EXPAND, SAVE, LOAD and CANCEL against every playlist manager class with a single test body.
 * Each Manager entry bundles one class's static accessors, whose names differ between classes
 * (getStatus or readStatus, getCurrentPlaylist or getLoadedPlaylist), so loops need not know which
 * class they hold. run() registers a receiver through listen before the service starts, and finish
 * drains the worker looper, destroys the service, then drains the main looper so the local
 * broadcasts land in the returned list. Each receiver is kept in receivers and unregistered after
 * the test. Playlists are stored in the app's files directory under the FILENAME extra, and
 * savedPlaylist gives the stored form that load tests write themselves.
 */
package com.app.thecarpentersalbumscollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs LOAD, EXPAND, SAVE and CANCEL through the twelve playlist managers, each started with the
 * intent Android would deliver, and reads what they broadcast and store.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Extras use this one prefix for every manager, while actions and broadcasts use each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "com.app.thecarpentersalbumscollections.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	
	/** A manager, the prefix of its actions and broadcasts, and its own static accessors. */
	private static class Manager
	{
		final Class<? extends IntentService> service;
		final String prefix;
		/**
		 * The manager's in-memory playlist, read and replaced through its static accessors.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * Reads the stored status of the manager's last operation from a context.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Builds the manager's own load intent for a file, with no maximum age.
		 */
		final BiFunction<Context, String, Intent> loadIntent;
		
		Manager(Class<? extends IntentService> service, String album, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
				Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent)
		{
			this.service = service;
			// Actions become prefix + "action." + name and broadcasts prefix + "broadcast." +
			// name.
			this.prefix = "com.app.thecarpentersalbumscollections." + album + ".PlaylistManager.";
			this.current = current;
			this.setCurrent = setCurrent;
			this.status = status;
			this.loadIntent = loadIntent;
		}
	}
	
	/**
	 * Kept apart because the error-path tests and the isLoading…/isExpanding… queries use only
	 * this class.
	 */
	private static final Manager MAIN = new Manager(PlaylistManager.class, "Audioplayer_1611549019_9736970f66",
			PlaylistManager::getCurrentPlaylist, PlaylistManager::setCurrentPlaylist, PlaylistManager::getStatus, PlaylistManager::createLoadIntent);
	
	private static final Manager[] MANAGERS = {
		MAIN,
		new Manager(AudioplayerPlaylistManager.class, "Audioplayer_1611562264_596b1d1fca", AudioplayerPlaylistManager::getCurrentPlaylist,
				AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getStatus, AudioplayerPlaylistManager::createLoadIntent),
		new Manager(Audioplayer_Service_PlaylistManager.class, "Audioplayer_1611561866_7e83ad4f6a", Audioplayer_Service_PlaylistManager::getCurrentPlaylist,
				Audioplayer_Service_PlaylistManager::setCurrentPlaylist, Audioplayer_Service_PlaylistManager::readStatus, Audioplayer_Service_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611547392_dac42e5a4f_PlaylistManager.class, "Audioplayer_1611547392_dac42e5a4f", Audioplayer_1611547392_dac42e5a4f_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611547392_dac42e5a4f_PlaylistManager::setCurrentPlaylist, Audioplayer_1611547392_dac42e5a4f_PlaylistManager::readStatus, Audioplayer_1611547392_dac42e5a4f_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.class, "Audioplayer_1611547968_4bb6a18b7b", Audioplayer_1611547968_4bb6a18b7b_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611547968_4bb6a18b7b_PlaylistManager::setCurrentPlaylist, Audioplayer_1611547968_4bb6a18b7b_PlaylistManager::readStatus, Audioplayer_1611547968_4bb6a18b7b_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611548574_43fc75f302_PlaylistManager.class, "Audioplayer_1611548574_43fc75f302", Audioplayer_1611548574_43fc75f302_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611548574_43fc75f302_PlaylistManager::setCurrentPlaylist, Audioplayer_1611548574_43fc75f302_PlaylistManager::readStatus, Audioplayer_1611548574_43fc75f302_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611559126_aa9f18c16f_PlaylistManager.class, "Audioplayer_1611559126_aa9f18c16f", Audioplayer_1611559126_aa9f18c16f_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611559126_aa9f18c16f_PlaylistManager::setCurrentPlaylist, Audioplayer_1611559126_aa9f18c16f_PlaylistManager::getStatus, Audioplayer_1611559126_aa9f18c16f_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611559807_44f72d983c_PlaylistManager.class, "Audioplayer_1611559807_44f72d983c", Audioplayer_1611559807_44f72d983c_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611559807_44f72d983c_PlaylistManager::setCurrentPlaylist, Audioplayer_1611559807_44f72d983c_PlaylistManager::getStatus, Audioplayer_1611559807_44f72d983c_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611560672_95fdbb764f_PlaylistManager.class, "Audioplayer_1611560672_95fdbb764f", Audioplayer_1611560672_95fdbb764f_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611560672_95fdbb764f_PlaylistManager::setCurrentPlaylist, Audioplayer_1611560672_95fdbb764f_PlaylistManager::readStatus, Audioplayer_1611560672_95fdbb764f_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611561284_7cced9e35c_PlaylistManager.class, "Audioplayer_1611561284_7cced9e35c", Audioplayer_1611561284_7cced9e35c_PlaylistManager::getLoadedPlaylist,
				Audioplayer_1611561284_7cced9e35c_PlaylistManager::setLoadedPlaylist, Audioplayer_1611561284_7cced9e35c_PlaylistManager::getStatus, Audioplayer_1611561284_7cced9e35c_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611633424_3ac43a06c2_PlaylistManager.class, "Audioplayer_1611633424_3ac43a06c2", Audioplayer_1611633424_3ac43a06c2_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611633424_3ac43a06c2_PlaylistManager::setCurrentPlaylist, Audioplayer_1611633424_3ac43a06c2_PlaylistManager::readStatus, Audioplayer_1611633424_3ac43a06c2_PlaylistManager::createLoadIntent),
		new Manager(Audioplayer_1611634982_7b06d8f347_PlaylistManager.class, "Audioplayer_1611634982_7b06d8f347", Audioplayer_1611634982_7b06d8f347_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1611634982_7b06d8f347_PlaylistManager::setCurrentPlaylist, Audioplayer_1611634982_7b06d8f347_PlaylistManager::getStatus, Audioplayer_1611634982_7b06d8f347_PlaylistManager::createLoadIntent),
	};
	
	@After
	public void stopListening()
	{
		// Receivers are registered per run, so all of them are removed here to keep them from
		// hearing the next test.
		for (BroadcastReceiver receiver : receivers)
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}
	
	@Test
	public void eachManagerExpandsSavesAndLoadsItsPlaylist()
	{
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.Audioplayer_Activity_files);
		String[] titles = res.getStringArray(R.array.Audioplayer_Activity_titles);
		String[] descriptions = res.getStringArray(R.array.Audioplayer_Activity_descriptions);
		String[] types = res.getStringArray(R.array.Audioplayer_Activity_track_types);
		// The expected description is the six header values set below, then four values per track
		// in resource order, as describe() lists them.
		List<String> expected = new ArrayList<>(Arrays.asList("a1", app.getString(R.string.album_Audioplayer_Activity), "by", "cover.png", "about", "pop"));
		
		for (int i = 0; i < files.length; i++)
			expected.addAll(Arrays.asList(titles[i], descriptions[i], files[i], types[i]));
		
		for (Manager m : MANAGERS)
		{
			Playlist source = new Playlist("a1", app.getString(R.string.album_Audioplayer_Activity));
			source.author = "by";
			source.imagePath = "cover.png";
			source.description = "about";
			source.category = "pop";
			// EXPAND keeps this playlist's header fields and fills its tracks from the four
			// resource arrays.
			m.setCurrent.accept(source);
			
			// With SAVE_AFTER_EXPANDING the playlist is also written to "<class>.expanded", so two
			// broadcasts follow.
			Intent expand = intent(m, "EXPAND", m.service.getSimpleName() + ".expanded")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_Activity_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_Activity_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_Activity_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_Activity_track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			
			assertEquals(m.prefix, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand));
			assertEquals(m.prefix, expected, describe(m.current.get()));
			// Expanding also hands the same playlist instance to AudioService.
			assertSame(m.prefix, m.current.get(), AudioService.playlist);
			assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
			
			// A plain SAVE writes the current playlist to a second file and sends only
			// PLAYLIST_SAVED.
			assertEquals(m.prefix, Arrays.asList("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", m.service.getSimpleName() + ".saved")));
			
			m.setCurrent.accept(null);
			// The playlist was saved moments ago, well inside one day, so the load succeeds and
			// the status becomes FRESH.
			assertEquals(m.prefix, Arrays.asList("PLAYLIST_LOADED"),
					run(m, intent(m, "LOAD", m.service.getSimpleName() + ".saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
			assertEquals(m.prefix, expected, describe(m.current.get()));
			assertSame(m.current.get(), AudioService.playlist);
			assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
			
			m.setCurrent.accept(null);
			// createLoadIntent reads the file written by SAVE_AFTER_EXPANDING, showing that file
			// was complete.
			assertEquals(m.prefix, Arrays.asList("PLAYLIST_LOADED"), run(m, m.loadIntent.apply(app, m.service.getSimpleName() + ".expanded")));
			assertEquals(m.prefix, expected, describe(m.current.get()));
		}
	}
	
	@Test
	public void loadReportsWhyNothingWasLoadedAndKeepsTheCurrentPlaylist() throws IOException
	{
		Playlist kept = new Playlist("kept", "Kept");
		PlaylistManager.setCurrentPlaylist(kept);
		// Saved two days ago, so it is past a one-day maximum age; "broken" stops partway through
		// its JSON.
		Files.write(app.getFileStreamPath("old").toPath(), savedPlaylist(System.currentTimeMillis() - 2 * DAY));
		Files.write(app.getFileStreamPath("broken").toPath(), "{\"savedAtMillis\":".getBytes(StandardCharsets.UTF_8));
		
		// Each reason arrives as the status of PLAYLIST_NOT_LOADED, except an empty file name,
		// which is reported as ERROR.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(MAIN, intent(MAIN, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(MAIN, intent(MAIN, "LOAD", "missing")));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(MAIN, intent(MAIN, "LOAD", "broken")));
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(MAIN, intent(MAIN, "LOAD", "")));
		// None of the failed loads replaced the current playlist.
		assertSame(kept, PlaylistManager.getCurrentPlaylist());
		
		// A maximum age of 0 takes the same old file.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(MAIN, PlaylistManager.createLoadIntent(app, "old")));
		// Fields missing from the stored JSON come back null; only id, name and the track's title,
		// url and type are set.
		assertEquals(Arrays.asList("old", "Old", null, null, null, null, "Song", null, "https://example.com/song.mp3", "audio/mpeg"),
				describe(PlaylistManager.getCurrentPlaylist()));
	}
	
	@Test
	public void expandAndSaveNeedAPlaylistAndSaveNeedsAName()
	{
		PlaylistManager.setCurrentPlaylist(null);
		// EXPAND with no current playlist, and SAVE with none, both end in ERROR broadcasts.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(MAIN, intent(MAIN, "EXPAND", null)));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(MAIN, intent(MAIN, "SAVE", "none")));
		
		PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
		// With a playlist but an empty file name, SAVE fails too, and the earlier failed save
		// wrote no "none" file.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(MAIN, intent(MAIN, "SAVE", "")));
		assertFalse(app.getFileStreamPath("none").exists());
	}
	
	@Test
	public void cancelStopsTheRunningLoadAndTheQueuedExpand() throws Exception
	{
		for (Manager m : MANAGERS)
		{
			Playlist kept = new Playlist("kept", "Kept");
			m.setCurrent.accept(kept);
			File pipe = app.getFileStreamPath("pipe");
			pipe.delete();
			// A named pipe makes the load block on reading until the test writes, so EXPAND and
			// CANCEL can be queued while it runs; mkfifo must exist and exit with 0.
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
			List<String> broadcasts = listen(m);
			
			// Start id 1 is the load; the later intents use 2 and 3 so they are queued behind it
			// on the same service.
			ServiceController<? extends IntentService> controller = Robolectric.buildService(m.service,
					intent(m, "LOAD", "pipe")).create().startCommand(0, 1);
			
			// Opening the pipe for writing waits until the load has opened it for reading.
			try (OutputStream out = new FileOutputStream(pipe))
			{
				// While the load is blocked on the pipe, the stored status is already LOADING.
				assertEquals(PlaylistStatus.LOADING, m.status.apply(app));
				if (m == MAIN)
				{
					assertTrue(PlaylistManager.isLoadingOrExpanding(app));
					assertFalse(PlaylistManager.isExpanding(app));
					assertFalse(PlaylistManager.isSavingOrExpanding(app));
				}
				
				controller.withIntent(intent(m, "EXPAND", null)).startCommand(0, 2);
				controller.withIntent(intent(m, "CANCEL", null)).startCommand(0, 3);
				// Complete playlist data is written so the load can finish reading; closing the
				// stream at the end of the try ends the input.
				out.write(savedPlaylist(System.currentTimeMillis()));
			}
			finish(controller);
			
			// The running load reports its cancel first, then the queued expand, and the status
			// ends as CANCELLED_EXPANDING.
			assertEquals(m.prefix, Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
			assertEquals(m.prefix, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
			// The playlist read from the pipe was not applied, so the one set before the load is
			// still current.
			assertSame(kept, m.current.get());
		}
		// After every manager is done, the main manager no longer reports a load or expand in
		// progress.
		assertFalse(PlaylistManager.isLoadingOrExpanding(app));
	}
	
	@Test
	public void expanderBuildsNothingWhenCancelledOrGivenNoEntries()
	{
		String[] one = {"x"};
		// One entry in each of the four arrays; cancelling after expanding leaves toPlaylist with
		// nothing to build.
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", "P").expand(one, one, one, one);
		cancelled.cancel();
		
		assertNull(cancelled.toPlaylist());
		// With zero entries toPlaylist also gives null rather than an empty playlist.
		assertNull(new Playlist.PlaylistExpander("p", "P").expand(new String[0], new String[0], new String[0], new String[0]).toPlaylist());
	}
	
	private Intent intent(Manager m, String action, String filename)
	{
		// The FILENAME extra is added even when null, as EXPAND and CANCEL calls pass.
		return new Intent(m.prefix + "action." + action, null, app, m.service).putExtra(EXTRA + "FILENAME", filename);
	}
	
	/** Starts the manager with the intent, lets it finish and answers what it broadcast. */
	private List<String> run(Manager m, Intent intent)
	{
		// The receiver is registered before the service starts so no broadcast of this run is
		// missed.
		List<String> broadcasts = listen(m);
		
		finish(Robolectric.buildService(m.service, intent).create().startCommand(0, 1));
		return broadcasts;
	}
	
	/** Collects each broadcast of the manager as its name and the status it carries. */
	private List<String> listen(Manager m)
	{
		List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(m.prefix + "broadcast." + name);
		
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, prefix + "broadcast.ERROR" with status CANCELLED_LOADING is
				// recorded as "ERROR CANCELLED_LOADING"; a broadcast with no status gives just its
				// name.
				broadcasts.add(intent.getAction().substring((m.prefix + "broadcast.").length()) + (status == null ? "" : " " + status));
			}
		};
		
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		return broadcasts;
	}
	
	/** Waits for the worker to handle every queued intent, then delivers the broadcasts. */
	private static void finish(ServiceController<? extends IntentService> controller)
	{
		// The worker looper is a private field of IntentService, read by reflection.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		
		shadowOf(worker).idle();
		// The service is destroyed after its queue is drained and before the main looper runs, so
		// broadcasts are delivered last.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static byte[] savedPlaylist(long savedAtMillis)
	{
		// Only savedAtMillis, id, name and one track with title, url and type are stored; the
		// other fields are absent.
		return ("{\"savedAtMillis\":" + savedAtMillis + ",\"id\":\"old\",\"name\":\"Old\",\"tracks\":[{\"title\":\"Song\","
				+ "\"url\":\"https://example.com/song.mp3\",\"type\":\"audio/mpeg\"}]}").getBytes(StandardCharsets.UTF_8);
	}
	
	private static List<String> describe(Playlist p)
	{
		// Header fields come first in a fixed order, then four values per track, matching how the
		// tests build the expected lists.
		List<String> fields = new ArrayList<>(Arrays.asList(p.id, p.name, p.author, p.imagePath, p.description, p.category));
		
		for (AudioItem track : p.tracks)
			fields.addAll(Arrays.asList(track.title, track.description, track.url, track.type));
		return fields;
	}
}
