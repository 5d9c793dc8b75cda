/*
 * Runs the audio cache under Robolectric against a local HttpServer that serves whatever the tests
 * write into a temp directory. AudioCacheService is created and bound once per test, and actions
 * reach it through its controller. Services it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) never run by themselves: run() takes each from the
 * started-service queue and drains its worker looper, and idle() then drains the main looper so
 * local broadcasts reach recorder. Tests therefore follow start, run, idle before asserting. Files
 * named "slow…" are sent in two halves, held apart by the halfSent and release latches, so a
 * download can be caught mid-stream.
 */
package com.app.thecarpentersalbumscollections;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache run end to end: AudioCacheService started or bound as Android does, each service
 * it starts run in turn, tracks served over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Actions and extras share this package prefix, so each helper builds full names by appending
	 * to it.
	 */
	private static final String PREFIX = "com.app.thecarpentersalbumscollections.";
	private static final String EXTRA = PREFIX + "extra.";
	/**
	 * 50000 bytes, so a "slow" file stops after its first 25000 bytes until release opens.
	 */
	private static final byte[] AUDIO = new byte[50000];
	
	/**
	 * The bytes follow a pattern that repeats every 256 positions rather than being all zero, so
	 * assertArrayEquals catches bytes written in the wrong place.
	 */
	static
	{
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) (i * 31);
	}
	
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast name in arrival order; tests clear it to look only at what a later step
	 * sends.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Only the latest intent per name is kept, so a repeated broadcast overwrites the earlier one.
	 */
	private final Map<String, Intent> last = new HashMap<>();
	/**
	 * Opened by the server once the first half of a slow file is flushed, telling the test the
	 * download is under way.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);
	/**
	 * Held shut until the test lets the second half of a slow file go; tearDown also opens it so
	 * no handler thread is left waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private File served;
	private HttpServer server;
	private String accept;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	
	/**
	 * Records each broadcast by the last part of its action, STATUS_CHANGE with its status.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// For example, an action ending in ".STATUS_CHANGE" carrying status QUEUED is recorded
			// as "STATUS_CHANGE QUEUED".
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			if (name.equals("STATUS_CHANGE"))
				name += " " + intent.getStringExtra(EXTRA + "STATUS");
			events.add(name);
			last.put(name, intent);
		}
	};
	
	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception
	{
		// AsyncTasks run straight on the calling thread, so work they start is done before the
		// call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		served = Files.createTempDirectory("served").toFile();
		// Port 0 lets the system pick a free port; url() reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Kept so a test can check which Accept header the downloader sent.
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// The path without its leading slash names a file in served.
			String name = exchange.getRequestURI().getPath().substring(1);
			File file = new File(served, name);
			if (!file.exists())
			{
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			// HTML files get an HTML content type so the downloader can be made to refuse a page
			// as a track.
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			// Slow files are cut at half their length; any other file is sent in one write.
			int half = name.startsWith("slow") ? body.length / 2 : body.length;
			out.write(body, 0, half);
			if (half < body.length)
			{
				// Flushing pushes the first half to the client before the handler blocks on
				// release.
				out.flush();
				halfSent.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
					// The handler may only throw IOException, so an interrupt is wrapped in one.
					throw new IOException(e);
				}
				out.write(body, half, body.length - half);
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
		for (String action : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"))
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		// Adding the default category lets broadcasts that carry it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder is cast to ServiceBinder to reach the service instance, which tests then call
		// directly.
		service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}
	
	@After
	public void tearDown()
	{
		// The service is destroyed first, then release frees any handler still holding back a slow
		// file, so stopping the server does not leave that thread blocked.
		controller.destroy();
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}
	
	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
	
	private String serve(String name, byte[] body) throws Exception
	{
		Files.write(new File(served, name).toPath(), body);
		return url(name);
	}
	
	private void start(String action, String fromUri)
	{
		// Every start uses start id 1; the main looper is drained afterwards so the broadcasts
		// sent during the command are recorded.
		controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri)).startCommand(0, 1);
		idle();
	}
	
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Waits until the worker of service has handled what it was given.
	 */
	private static void finish(IntentService service)
	{
		// Reads IntentService's private worker looper by reflection and drains it, so
		// onHandleIntent has run for every intent queued so far.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}
	
	/**
	 * Runs the next service of cls that the code started, passing over the others, and waits for
	 * its worker; its broadcasts wait for idle().
	 */
	private <T extends IntentService> ServiceController<T> run(Class<T> cls)
	{
		// Started services of other classes are taken off the queue and dropped; a service of cls
		// must have been started, because once the queue is empty the next intent is null.
		Intent intent;
		do
			intent = shadowOf(app).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(cls.getName()));
		ServiceController<T> started = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		finish(started.get());
		return started;
	}
	
	private String downloaded(String name) throws Exception
	{
		// Serves AUDIO under name, asks the service to download it, runs the downloader and
		// delivers its broadcasts, then returns the URL used.
		String url = serve(name, AUDIO);
		start("DOWNLOAD", url);
		run(FileDownloader.class);
		idle();
		return url;
	}
	
	@Test
	public void downloadCachesTheServedTrackOnce() throws Exception
	{
		String url = downloaded("a.mp3");
		
		assertTrue(events.containsAll(asList("STATUS_CHANGE QUEUED", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "STATUS_CHANGE DOWNLOADED")));
		assertEquals("audio/*", accept);
		File file = new File(service.getItemPath(url));
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(url));
		// Once nothing is left to download, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		
		events.clear();
		// A second request for a cached URL is answered at once and starts no downloader.
		start("DOWNLOAD", url);
		assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
		assertEquals(file.getPath(), last.get("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void downloadFailsOnNotFoundOrHtmlAndIsRefusedOffline() throws Exception
	{
		// Each case pairs a URL with text its error message must contain: a missing file gives a
		// 404 and an HTML page gives its content type.
		String[][] cases = {{url("missing.mp3"), "404"}, {serve("page.html", "<html></html>".getBytes()), "text/html"}};
		for (String[] failing : cases)
		{
			start("DOWNLOAD", failing[0]);
			run(FileDownloader.class);
			idle();
			assertEquals(CacheItem.ItemState.ERROR, service.getItem(failing[0]).status);
			assertEquals(failing[0], last.get("ERROR").getStringExtra(EXTRA + "FILE"));
			assertTrue(last.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(failing[1]));
			assertFalse(new File(service.getItemPath(failing[0])).exists());
		}
		
		// With no active network the request is refused before a downloader starts or an item is
		// created.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String offline = serve("b.mp3", AUDIO);
		start("DOWNLOAD", offline);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.hasItem(offline));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String url = serve("slow.mp3", AUDIO);
		start("DOWNLOAD", url);
		// The downloader is built by hand so the test can give it a second intent while its worker
		// is blocked on the half-sent file.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(halfSent.await(10, TimeUnit.SECONDS));
		
		service.cancelDownload(url);
		// cancelDownload starts another FileDownloader intent, which goes to the same running
		// downloader with start id 2; only then does release let the transfer continue.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();
		finish(downloader.get());
		idle();
		
		assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(url).status);
		assertTrue(events.contains("STATUS_CHANGE CANCELLED"));
		assertFalse(events.contains("DOWNLOADED"));
		// The partial file is removed, and no notification is left behind.
		assertFalse(new File(service.getItemPath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}
	
	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String url = downloaded("a.mp3");
		File file = new File(service.getItemPath(url));
		
		start("DELETE", url);
		
		assertFalse(file.exists());
		assertEquals(url, last.get("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.isCached(url));
	}
	
	@Test
	public void saveCacheWritesTheIndexAndLoadCacheReadsItBack() throws Exception
	{
		// Switching the cache starts a loader, which must run before the first download so the new
		// map is in place.
		service.switchCache("saved.cache");
		run(AudioCacheLoader.class);
		idle();
		String url = downloaded("a.mp3");
		// The finished download also started a saver, which is run here so it does not answer the
		// later SAVE_CACHE.
		run(AudioCacheSaver.class);
		idle();
		
		events.clear();
		start("SAVE_CACHE", null);
		run(AudioCacheSaver.class);
		idle();
		assertEquals(asList("SAVED"), events);
		
		// The map held under the file name before the load, compared below to show that LOAD_CACHE
		// replaces it with a new instance.
		AudioCacheMap saved = AudioCacheService.getCache("saved.cache");
		start("LOAD_CACHE", null);
		run(AudioCacheLoader.class);
		AudioCacheMap loaded = AudioCacheService.getCache("saved.cache");
		// Checked before idle(), so the new map is in place before LOADED is even delivered.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isCached(url));
		assertEquals(service.getItemPath(url), loaded.getPath(url));
		idle();
		assertEquals("saved.cache", last.get("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(url));
	}
	
	@Test
	public void switchCacheAndBackThenMergeAnotherFile() throws Exception
	{
		service.switchCache("first.cache");
		run(AudioCacheLoader.class);
		idle();
		String a = downloaded("a.mp3");
		// Each cache file keeps its own map in memory, so switching away hides a and switching
		// back shows it again without a reload.
		service.switchCache("second.cache");
		run(AudioCacheLoader.class);
		idle();
		assertFalse(service.isCached(a));
		String b = downloaded("b.mp3");
		
		service.switchCache("first.cache");
		assertTrue(service.isCached(a));
		assertFalse(service.isCached(b));
		run(AudioCacheSaver.class);
		idle();
		
		// Merging adds second.cache's tracks to the current map, and the second.cache file is gone
		// afterwards.
		service.loadAndMerge("second.cache");
		run(AudioCacheLoader.class);
		idle();
		assertEquals("second.cache", last.get("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(a));
		assertTrue(service.isCached(b));
		assertFalse(app.getFileStreamPath("second.cache").exists());
	}
	
	@Test
	public void firstSwitchCacheKeepsTracksCachedBeforeIt() throws Exception
	{
		String url = downloaded("a.mp3");
		String path = service.getItemPath(url);
		// An empty map holding at most one track is written as early.cache before any switch has
		// happened.
		new AudioCacheMap(1, null).writeFile(app, "early.cache");
		
		// The track cached before the first switch is kept, both at once and after the loader has
		// run, and a later save writes it into early.cache.
		service.switchCache("early.cache");
		assertTrue(service.isCached(url));
		run(AudioCacheLoader.class);
		idle();
		assertEquals("early.cache", last.get("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(url));
		assertEquals(path, service.getItemPath(url));
		
		start("SAVE_CACHE", null);
		run(AudioCacheSaver.class);
		assertTrue(AudioCacheMap.readFile(app, "early.cache").isCached(url));
	}
	
	@Test
	public void loadCacheOfAFileThatIsNotCurrentCanBeRepeated() throws Exception
	{
		service.switchCache("current.cache");
		run(AudioCacheLoader.class);
		new AudioCacheMap(1, null).writeFile(app, "other.cache");
		
		for (int i = 0; i < 2; i++)
		{
			AudioCacheMap before = AudioCacheService.getCache("other.cache");
			// LOAD_CACHE names a file that is not current; the loop shows that asking twice loads
			// it twice, each time giving a new map.
			controller.withIntent(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other.cache")).startCommand(0, 1);
			run(AudioCacheLoader.class);
			idle();
			assertNotSame(before, AudioCacheService.getCache("other.cache"));
		}
	}
	
	@Test
	public void downloadEndingForAnotherCacheFileIsWrittenIntoThatFile() throws Exception
	{
		service.switchCache("home.cache");
		run(AudioCacheLoader.class);
		idle();
		String url = serve("a.mp3", AUDIO);
		start("DOWNLOAD", url);
		// The switch happens while the download is queued, so when it ends its file belongs to
		// home.cache, not to the current cache.
		service.switchCache("away.cache");
		run(FileDownloader.class);
		idle();
		// The downloader does not report DOWNLOADED itself; AudioCacheUpdater does so once it has
		// written the track into home.cache.
		assertFalse(events.contains("DOWNLOADED"));
		
		run(AudioCacheUpdater.class);
		idle();
		
		assertEquals(url, last.get("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		AudioCacheMap home = AudioCacheMap.readFile(app, "home.cache");
		assertTrue(home.isCached(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(home.getPath(url)).toPath()));
		assertFalse(service.isCached(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void downloadFailingForAnotherCacheFileReleasesItsSlot() throws Exception
	{
		service.switchCache("left.cache");
		String url = url("missing.mp3");
		start("DOWNLOAD", url);
		service.switchCache("right.cache");
		run(FileDownloader.class);
		idle();
		
		// Even when the download fails after a switch, the service leaves the foreground and the
		// URL no longer counts as downloading.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.isDownloading(url));
	}
	
	@Test
	public void pastTheCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception
	{
		// Registering the map directly sets a one-track capacity without running a loader.
		AudioCacheService.putCache("small.cache", new AudioCacheMap(1, null));
		service.switchCache("small.cache");
		String a = downloaded("a.mp3");
		File fileA = new File(service.getItemPath(a));
		
		// Caching b goes past the capacity, so a, the least recently used, is deleted and DELETED
		// carries both its URL and path.
		String b = downloaded("b.mp3");
		
		assertFalse(fileA.exists());
		assertEquals(a, last.get("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(fileA.getPath(), last.get("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isCached(a));
		assertTrue(service.isCached(b));
		assertTrue(new File(service.getItemPath(b)).exists());
	}
}
