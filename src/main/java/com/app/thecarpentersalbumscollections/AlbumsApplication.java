/*
 * Hands NetworkUtils the application context once Application.onCreate has run, at process start.
 */
package com.app.thecarpentersalbumscollections;

import android.app.Application;

/**
 * The app's Application class: it hands NetworkUtils the application context.
 */
public class AlbumsApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		NetworkUtils.setContext(this);
	}
}
