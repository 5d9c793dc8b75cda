/*
 * Two static helpers reading the context's resources: one masks the configuration's screen layout
 * down to its size bits, the other takes the smaller side of the display metrics.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Reads the screen's size class and the display's width.
 */
public class DisplayUtils
{
	/**
	 * True when the screen layout size is large or bigger.
	 */
	public static boolean isLargeScreen(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		// Size classes rise from undefined 0 through small, normal and large to xlarge, so xlarge
		// also passes and undefined does not.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * The display's upright width in pixels: the shorter of its two sides, however it is held.
	 */
	public static int getDisplayWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
