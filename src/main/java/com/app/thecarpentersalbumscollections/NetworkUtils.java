/*
 * Keeps a static Context that setContext stores and asks its ConnectivityManager for the active
 * network, so setContext has to run before the first isConnected call.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code with no Context at hand. The app's Application class hands over its
 * context when the app starts.
 */
public class NetworkUtils
{
	private static Context context;
	
	static void setContext(Context appContext)
	{
		context = appContext;
	}
	
	/**
	 * @return true, if the active network is connected
	 */
	public static boolean isConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// With no active network the manager gives null, which counts as not connected.
		return (networkInfo != null) && networkInfo.isConnected();
	}
}
