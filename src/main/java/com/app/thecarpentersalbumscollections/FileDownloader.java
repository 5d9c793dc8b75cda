/*
 * Downloads each queued request on the IntentService worker, reading FROM_URI, TO_PATH, TIMESTAMP,
 * ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES from extras under the EXTRA prefix. onHandleIntent
 * opens the connection and rejects a non-200 answer or a listed content type. It then streams the
 * body into the file and sends each status as a local broadcast named BROADCAST plus that status.
 * A CANCEL intent records its address and timestamp in cancelTimes from onStartCommand, and the
 * copy loop checks that map before writing each chunk, so a running download stops within one
 * buffer.
 */
package com.app.thecarpentersalbumscollections;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on a worker thread. It
 * broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each with the extras of
 * the request. CANCEL is acted on in onStartCommand, so it reaches a download that is running.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Action of a cancel request; it carries the FROM_URI and the TIMESTAMP of the request it is
	 * meant to stop.
	 */
	private static final String CANCEL = "com.app.thecarpentersalbumscollections.FileDownloader.action.CANCEL";
	/**
	 * Prefix of every reply action; the status name is appended to it.
	 */
	private static final String BROADCAST = "com.app.thecarpentersalbumscollections.FileDownloader.broadcast.";
	private static final String EXTRA = "com.app.thecarpentersalbumscollections.extra.";
	
	/**
	 * When each address was last cancelled: a download asked for at or before that time is
	 * cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	
	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect without waiting
	 * behind the running download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel without TIMESTAMP stores 0, which only stops requests also stamped 0 or lower.
		if (CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Example: a cancel stamped 1000 stops requests for that address stamped 1000 or 900, but not
	 * a later one stamped 1200. An address never cancelled gives null and is not cancelled.
	 */
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		
		return (cancelTime != null) && (cancelTime >= timestamp);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (CANCEL.equals(intent.getAction()))
			return;
		
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final File toFile = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		
		broadcaster.sendBroadcast(reply("DOWNLOADING", intent));
		
		String result = "DOWNLOADED";
		String message = null;
		HttpURLConnection connection = null;
		
		try
		{
			// Any IOException from here on, including the ones thrown below for a bad status or
			// type, turns the result into ERROR with the exception's message.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			
			// A type such as "text/html; charset=utf-8" is compared without its parameters.
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			
			if ((type != null) && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type);
			
			// Content length, -1 when the server gives none, is sent as TOTAL_BYTES in every
			// PROGRESS broadcast.
			final long total = connection.getContentLength();
			long done = 0;
			long progressTime = SystemClock.uptimeMillis() - 500;
			
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
			{
				byte[] buffer = new byte[8192];
				int count;
				
				while ((count = in.read(buffer)) != -1)
				{
					// Checked before the chunk is written, so a cancelled download leaves a
					// partial file, which is deleted below.
					if (isCancelled(fromUri, timestamp))
					{
						result = "CANCELLED";
						break;
					}
					
					out.write(buffer, 0, count);
					done += count;
					
					// At most two PROGRESS broadcasts a second, the first one at once.
					if (SystemClock.uptimeMillis() - progressTime >= 500)
					{
						progressTime = SystemClock.uptimeMillis();
						broadcaster.sendBroadcast(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
		}
		catch (IOException e)
		{
			result = "ERROR";
			message = e.getMessage();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		
		// Only a whole download leaves a file behind.
		if (!"DOWNLOADED".equals(result))
			toFile.delete();
		
		// ERROR_MESSAGE is null unless the result is ERROR.
		broadcaster.sendBroadcast(reply(result, intent).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}
	
	/**
	 * @return the broadcast named name, carrying every extra of request
	 */
	private static Intent reply(String name, Intent request)
	{
		// Copying the request's extras lets a receiver tell which request a reply belongs to.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}
}
