/*
 * Records a finished download in the cache file named by AUDIO_CACHE_FILENAME, on the
 * IntentService worker thread. It takes the map published in AudioCacheService if there is one,
 * else reads the file, updates KEY, and writes the whole map back. It goes to the foreground
 * through AudioCacheSaver.showNotification and answers with a local broadcast of SAVED or ERROR
 * that carries the request's extras.
 */
package com.app.thecarpentersalbumscollections;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one, and saves that file. It answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		AudioCacheSaver.showNotification(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.KEY");
		String action = "com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.SAVED";
		
		try
		{
			// A map still held in memory is newer than its file.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			
			if (map == null)
				map = AudioCacheMap.readFile(this, fileName);
			
			// Only the last segment of PATH is kept, because getPath joins names onto the shared
			// cache folder.
			map.setFileName(key, new File(intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.PATH")).getName());
			// setCached runs before setStatus, so trim may already delete older files before the
			// listener sees DOWNLOADED.
			map.setCached(key, true);
			map.setStatus(key, CacheItem.ItemState.DOWNLOADED);
			// The map is written back even when it came from memory.
			map.writeFile(this, fileName);
		}
		catch (IOException e)
		{
			// A missing file raises FileNotFoundException, which is an IOException, so it also
			// ends as ERROR.
			action = "com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.ERROR";
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
