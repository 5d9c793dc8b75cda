/*
 * Tests TrackInfoLoader against Robolectric's shadow metadata retriever, with values and
 * exceptions registered per URL. A Recorder captures the callbacks in order, and each test blocks
 * on the Recorder's latch until onTrackLoaded fires. The expected orders show that a failure
 * reports its error code first and then a loaded call with a null track.
 */
package com.app.thecarpentersalbumscollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest
{
	/** Records what the loader reports, in order. */
	static final class Recorder implements TrackInfoLoader.TrackInfoCallback
	{
		final List<String> calls = new ArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		LoadedTrack track;
		
		@Override
		public void onTrackLoaded(LoadedTrack loaded)
		{
			track = loaded;
			calls.add("loaded");
			done.countDown();
		}
		
		@Override
		public void onError(String message, int code)
		{
			calls.add("error " + code);
		}
	}
	
	/**
	 * Waits up to 10 seconds, and the await result is not checked, so on a timeout the recorder
	 * comes back with whatever had arrived by then and the assertions that follow do the failing.
	 */
	private static Recorder load(String url) throws InterruptedException
	{
		Recorder recorder = new Recorder();
		TrackInfoLoader.load(url, recorder);
		recorder.done.await(10, TimeUnit.SECONDS);
		return recorder;
	}
	
	@Test
	public void readsTheFiveKeysAndAnswersNullInfoForASourceWithout() throws Exception
	{
		String url = "https://example.com/a.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "T");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ar");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		
		Recorder with = load(url);
		assertEquals(url, with.track.url);
		TrackInfo info = with.track.info;
		assertEquals("T Ar Al 1970 Pop", info.title + " " + info.artist + " " + info.album + " " + info.year + " " + info.genre);
		
		// No metadata is registered for this URL, so the load is expected to succeed with a single
		// loaded call and a null info, not an error.
		Recorder without = load("https://example.com/b.mp3");
		assertEquals("[loaded]", without.calls.toString());
		assertNull(without.track.info);
	}
	
	@Test
	public void reportsTheErrorCodeThenANullTrack() throws Exception
	{
		String invalid = "https://example.com/invalid.mp3";
		String unopened = "https://example.com/unopened.mp3";
		// Exceptions are keyed by a DataSource built from the URL and empty headers, which the
		// retriever's setDataSource call must match for the exception to be thrown.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(invalid, new java.util.HashMap<String, String>()), new IllegalArgumentException("invalid"));
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unopened, new java.util.HashMap<String, String>()), new RuntimeException("unopened"));
		
		Recorder bad = load(invalid);
		// An IllegalArgumentException maps to code -3 and a RuntimeException to -1; in both cases
		// onTrackLoaded still follows with a null track.
		assertEquals("[error -3, loaded]", bad.calls.toString());
		assertNull(bad.track);
		
		assertEquals("[error -1, loaded]", load(unopened).calls.toString());
	}
}
