/*
 * Each load call starts a new thread named TrackInfoLoader, which sets the url as the retriever's
 * source, reads a TrackInfo and releases the retriever. The callback always gets onTrackLoaded
 * exactly once: with a LoadedTrack on success, or with null after an onError. All of these calls
 * arrive on the worker thread, so callers that touch views must get back to the main thread
 * themselves.
 */
package com.app.thecarpentersalbumscollections;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a track's url on a worker thread and reads its info. Callbacks are called on that thread.
 */
final class TrackInfoLoader
{
	/** The source could not be opened. */
	static final int ERROR_OPENING = -1;
	/** The url is not a valid source. */
	static final int ERROR_INVALID_SOURCE = -3;
	
	interface TrackInfoCallback
	{
		void onTrackLoaded(LoadedTrack track);
		
		void onError(String message, int code);
	}
	
	/**
	 * On failure, onError is called first and then onTrackLoaded with null.
	 */
	static void load(final String url, final TrackInfoCallback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				LoadedTrack track = null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				
				try
				{
					retriever.setDataSource(url, new HashMap<String, String>());
					
					track = new LoadedTrack(url, TrackInfo.read(retriever));
				}
				catch (IllegalArgumentException e)
				{
					// IllegalArgumentException is caught ahead of the RuntimeException handler
					// below, which would otherwise take it as an opening error.
					callback.onError(e.getMessage(), ERROR_INVALID_SOURCE);
				}
				catch (RuntimeException e)
				{
					callback.onError(e.getMessage(), ERROR_OPENING);
				}
				finally
				{
					try
					{
						// Released in finally so a failed open frees the retriever too; a failure
						// to release is only printed and does not change the result.
						retriever.release();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				callback.onTrackLoaded(track);
			}
		}, "TrackInfoLoader").start();
	}
}
