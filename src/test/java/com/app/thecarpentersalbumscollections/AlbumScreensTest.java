/*
 * Robolectric tests that drive each album screen end to end. The screen starts its playlist
 * manager service, and the tests run that service by hand and idle its looper. They then tap
 * tracks whose metadata the shadow retriever serves and check the dialogs, the toast and the
 * checked list item. The helpers wait for the TrackInfoLoader thread before idling the main
 * looper, because the loader's callbacks run on that thread.
 */
package com.app.thecarpentersalbumscollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest
{
	/** Each screen, its playlist manager, its album's number and the third info value its dialog 2 shows. */
	private static final Object[][] SCREENS = {
		{Audioplayer_Activity.class, Audioplayer_1611547392_dac42e5a4f_PlaylistManager.class, 1, "1971"},
		{AudioplayerActivity.class, AudioplayerPlaylistManager.class, 2, "Source title"},
		{Audioplayer_1611547968_4bb6a18b7b.class, Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.class, 3, "Pop"},
		{Audioplayer_1611548574_43fc75f302.class, Audioplayer_1611548574_43fc75f302_PlaylistManager.class, 4, "1971"},
		{Audioplayer_1611549019_9736970f66.class, PlaylistManager.class, 5, "Pop"},
		{Audioplayer_1611559807_44f72d983c.class, Audioplayer_1611559807_44f72d983c_PlaylistManager.class, 6, "Pop"},
		{Audioplayer_1611560672_95fdbb764f.class, Audioplayer_1611560672_95fdbb764f_PlaylistManager.class, 7, "Pop"},
		{Audioplayer_1611561284_7cced9e35c.class, Audioplayer_1611561284_7cced9e35c_PlaylistManager.class, 8, "Pop"},
		{Audioplayer_1611561866_7e83ad4f6a.class, Audioplayer_Service_PlaylistManager.class, 9, "1971"},
		{Audioplayer_1611634982_7b06d8f347.class, Audioplayer_1611634982_7b06d8f347_PlaylistManager.class, 10, "1971"},
	};
	
	private static String url(int album, int track)
	{
		return "https://example.com/album" + album + "/track" + track + ".mp3";
	}
	
	/** Runs the playlist manager service the screen started, as Android would, then the broadcasts it sent. */
	@SuppressWarnings("unchecked")
	private static void runStartedManager(Class<?> manager)
	{
		Application app = RuntimeEnvironment.getApplication();
		// Taken from the application's queue of started services, so each call gets the next start
		// intent the screen sent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(manager.getName(), intent.getComponent().getClassName());
		
		// Built with the screen's own intent; create and startCommand only queue the work on the
		// IntentService's worker looper.
		ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) manager, intent).create().startCommand(0, 1);
		// That looper is a private IntentService field, so it is read by reflection and idled
		// here, which runs onHandleIntent to the end.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Opens a screen whose album has no saved playlist: it loads, gets none, expands and lists. */
	private static AlbumListActivity openFirstTime(Class<? extends AlbumListActivity> screen, Class<?> manager)
	{
		AlbumListActivity activity = Robolectric.buildActivity(screen).setup().get();
		// Two runs in order, each taking the next start intent the screen queued.
		runStartedManager(manager);
		runStartedManager(manager);
		return activity;
	}
	
	private static void assertListsAlbum(AlbumListActivity activity)
	{
		ListAdapter list = activity.getListView().getAdapter();
		// Every album lists three tracks, named Track 1 to Track 3.
		assertEquals(3, list.getCount());
		assertEquals("Track 1", list.getItem(0));
		assertEquals("Track 3", list.getItem(2));
	}
	
	/** Taps a track and lets the loader's answer reach the main thread. */
	private static void tap(AlbumListActivity activity, int position) throws InterruptedException
	{
		shadowOf(activity.getListView()).performItemClick(position);
		awaitLoader();
	}
	
	private static void awaitLoader() throws InterruptedException
	{
		// Joins by the name load gives its thread; a loader that has already ended is not in the
		// set and needs no wait.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if ("TrackInfoLoader".equals(thread.getName()))
				thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static String message(Dialog dialog)
	{
		// Info dialogs are AlertDialogs whose message holds the lines dialog 2 shows.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}
	
	@Test
	public void eachScreenListsItsAlbumAndShowsATracksInfo() throws Exception
	{
		for (Object[] row : SCREENS)
		{
			@SuppressWarnings("unchecked")
			Class<? extends AlbumListActivity> screen = (Class<? extends AlbumListActivity>) row[0];
			Class<?> manager = (Class<?>) row[1];
			// album selects the url prefix used for the metadata below.
			int album = (Integer) row[2];
			
			AlbumListActivity first = openFirstTime(screen, manager);
			assertListsAlbum(first);
			
			// Opened again, the screen lists the playlist saved after expanding.
			first.setCurrentPlaylist(null);
			// Built after the manager's static current playlist was cleared, so this screen cannot
			// reuse the one held in memory and has to go through its manager.
			AlbumListActivity activity = Robolectric.buildActivity(screen).setup().get();
			runStartedManager(manager);
			// No second start: reading the saved file was enough, and no expand ran.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			assertListsAlbum(activity);
			
			// All five keys are set for track 1, so read gives a full TrackInfo. The text then
			// starts with the list title, has artist and album on consecutive lines, and contains
			// row[3].
			ShadowMediaMetadataRetriever.addMetadata(url(album, 1), MediaMetadataRetriever.METADATA_KEY_TITLE, "Source title");
			ShadowMediaMetadataRetriever.addMetadata(url(album, 1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(url(album, 1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(url(album, 1), MediaMetadataRetriever.METADATA_KEY_YEAR, "1971");
			ShadowMediaMetadataRetriever.addMetadata(url(album, 1), MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
			
			shadowOf(activity.getListView()).performItemClick(0);
			// While the loader is still running, the latest dialog is the progress dialog 3.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(screen.getSimpleName(), progress instanceof ProgressDialog && progress.isShowing());
			awaitLoader();
			
			// Robolectric's removeDialog forgets the dialog without closing it.
			assertNull(shadowOf(activity).getDialogById(3));
			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			String text = message(info);
			assertTrue(screen.getSimpleName() + ": " + text, text.startsWith("Track 1\n") && text.contains("\nArtist\nAlbum") && text.contains((String) row[3]));
			// The shown track is checked in the list.
			assertEquals(0, activity.getListView().getCheckedItemPosition());
		}
	}
	
	@Test
	public void aTrackWithoutInfoShowsItsTitleAndAddressOnly() throws Exception
	{
		AlbumListActivity activity = openFirstTime(Audioplayer_1611547968_4bb6a18b7b.class, Audioplayer_1611547968_4bb6a18b7b_PlaylistManager.class);
		// Track 1 gets only an artist and track 2 gets nothing, so read returns null for track 2.
		ShadowMediaMetadataRetriever.addMetadata(url(3, 1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		tap(activity, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the positive button's dismissal of the first info dialog finish before the second
		// tap.
		shadowOf(Looper.getMainLooper()).idle();
		
		tap(activity, 1);
		
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Only the title and url lines appear, since the blank artist, album, year and comment add
		// no lines to the text.
		assertEquals("Track 2\n" + url(3, 2), message(info));
		assertEquals(1, activity.getListView().getCheckedItemPosition());
	}
	
	@Test
	public void aTrackThatCannotBeOpenedClosesTheProgressAndToasts() throws Exception
	{
		AlbumListActivity activity = openFirstTime(Audioplayer_1611634982_7b06d8f347.class, Audioplayer_1611634982_7b06d8f347_PlaylistManager.class);
		// The exception makes setDataSource fail for track 3, so the loader reports
		// ERROR_INVALID_SOURCE and then a null track.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url(10, 3), new HashMap<String, String>()), new IllegalArgumentException());
		
		tap(activity, 2);
		
		// No info dialog was created, so the latest dialog is still the progress dialog, which is
		// no longer among the screen's dialogs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The failed track is not marked as shown.
		assertEquals(ListView.INVALID_POSITION, activity.getListView().getCheckedItemPosition());
	}
}
