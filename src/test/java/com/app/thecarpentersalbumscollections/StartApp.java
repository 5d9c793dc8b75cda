/*
 * Drives the launcher activity under Robolectric and prints the album grid, then taps the first
 * album and builds the activity named by the intent that tap started. Before the track list is
 * read, it runs every service started along the way, one at a time, until none are left. That
 * order matters: the list is only printed after the service loop and its looper idling have
 * finished.
 */
package com.app.thecarpentersalbumscollections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app with Robolectric playing the device (README: mvn -q -B test -Dtest=StartApp):
 * opens the launcher, prints its album grid, taps the first album and prints that album's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView albums = (RecyclerView)launcher.findViewById(R.id.albums);
		// A RecyclerView creates no child views until it is measured and laid out, so without
		// these two calls getChildCount would be 0 and getChildAt(0) would be null.
		albums.measure(1080, 1920);
		albums.layout(0, 0, 1080, 1920);
		
		System.out.println(launcher.getTitle() + ": " + albums.getAdapter().getItemCount() + " albums");
		// Only the laid-out children are printed, so this can list fewer rows than the adapter
		// count printed above.
		for (int i = 0; i < albums.getChildCount(); i++)
			System.out.println("  " + ((TextView)albums.getChildAt(i)).getText());
		
		albums.getChildAt(0).performClick();
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		// The activity is built from the captured intent itself, so the extras the launcher put in
		// it reach the album screen.
		Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
		
		// The screen's playlist manager loads the album's playlist, or expands and saves it.
		Intent service;
		// Each pass takes the next queued start request, so a service started while an earlier one
		// runs is picked up on a later pass.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			ServiceController<? extends Service> manager = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
			// Idling the looper held in the service's mServiceLooper field runs the queued start
			// command before destroy; idling the main looper afterwards delivers whatever that
			// work posted back to the screen.
			shadowOf((Looper)ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
			manager.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
		
		ListView tracks = (ListView)screen.findViewById(android.R.id.list);
		System.out.println(screen.getTitle() + ": " + tracks.getCount() + " tracks");
		for (int i = 0; i < tracks.getCount(); i++)
			System.out.println("  " + tracks.getItemAtPosition(i));
	}
}
