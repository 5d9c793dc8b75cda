/*
 * Runs on the IntentService worker thread. It reads the saved map named by FILENAME, publishes it
 * through AudioCacheService.putCache, then always sends exactly one local broadcast.
 */
package com.app.thecarpentersalbumscollections;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map in FILENAME from the app's private files and publishes it in AudioCacheService
 * under that name. It answers LOADED, FILE_NOT_FOUND or ERROR with the extras it was given, so
 * MERGE_AND_DELETE comes back as sent.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
		// Stays LOADED unless one of the catches below replaces it.
		String action = "com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.LOADED";
		
		try
		{
			AudioCacheService.putCache(fileName, AudioCacheMap.readFile(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException because it is a subclass; in
			// the other order the code would not compile.
			action = "com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			action = "com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.ERROR";
		}
		
		// putExtras copies every extra of the request, so a receiver can match the answer to what
		// it asked. On failure nothing is put into the cache.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
