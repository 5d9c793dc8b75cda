/*
 * Saves a published cache map on the IntentService worker thread. FILENAME names both the map in
 * AudioCacheService and the private file it is written to. The service goes to the foreground in
 * onCreate, before any intent is handled, and answers with a local broadcast that carries the
 * request's extras.
 */
package com.app.thecarpentersalbumscollections;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to that file in the app's private
 * files, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	/**
	 * The savers are started with startForegroundService, so each goes to the foreground at once,
	 * under a notification apart from the one of the downloads.
	 */
	static void showNotification(Service service)
	{
		// startForeground posts the notification on the "audio_cache" channel, so that channel has
		// to exist on Android versions with notification channels.
		service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Runs once per service instance, before the first onHandleIntent.
		showNotification(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
		String action = "com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.SAVED";
		
		try
		{
			// getCache's result is used without a null check, so a map has to be published under
			// fileName before this service is started.
			AudioCacheService.getCache(fileName).writeFile(this, fileName);
		}
		catch (IOException e)
		{
			// Only IOException is turned into ERROR here.
			action = "com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.ERROR";
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
