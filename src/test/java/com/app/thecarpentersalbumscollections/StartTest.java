/*
 * Checks the launcher grid, the span count under different screen qualifiers, the tap that opens
 * an album, and the custom checkbox preference. Every activity is set up and then the main looper
 * is idled, so that posted layout work has finished before any child view is read. The column
 * tests compare span counts under the qualifiers set on each test, and the preference test puts a
 * code-built settings fragment into a bare FragmentActivity.
 */
package com.app.thecarpentersalbumscollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/** The settings screen of the README example, its screen built in code. */
	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		/**
		 * Builds the whole screen in code as a single CustomCheckboxPreference keyed "offline",
		 * which is the key the test later looks up and reads back from the default shared
		 * preferences.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
			CustomCheckboxPreference preference = new CustomCheckboxPreference(getPreferenceManager().getContext());
			
			preference.setKey("offline");
			preference.setTitle("Keep every track of every album on this device for listening offline");
			screen.addPreference(preference);
			setPreferenceScreen(screen);
		}
	}
	
	/**
	 * Runs every task that is queued on the main thread, including the layout passes that
	 * RecyclerView posts, so that children exist before they are counted.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static RecyclerView albums(MainActivity activity)
	{
		return (RecyclerView)activity.findViewById(R.id.albums);
	}
	
	private static int spanCount(RecyclerView albums)
	{
		return ((GridLayoutManager)albums.getLayoutManager()).getSpanCount();
	}
	
	private static RecyclerView launcherGrid()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return albums(activity);
	}
	
	@Test
	public void launcherShowsTheTenAlbumsInAColumnGrid()
	{
		RecyclerView albums = launcherGrid();
		
		assertTrue(albums.getLayoutManager() instanceof ColumnGridLayoutManager);
		// This expects all ten albums to be laid out as children at the default screen size, not
		// only the ones that fit on screen.
		assertEquals(10, albums.getChildCount());
		assertEquals("Album 1", ((TextView)albums.getChildAt(0)).getText().toString());
		assertEquals("Album 10", ((TextView)albums.getChildAt(9)).getText().toString());
	}
	
	@Test
	@Config(qualifiers = "w1000dp-h600dp-large-land-mdpi")
	public void largeScreenHeldSidewaysAddsColumnsAndKeepsThemOnReattach()
	{
		RecyclerView albums = launcherGrid();
		ViewGroup parent = (ViewGroup)albums.getParent();
		// On a large landscape screen the grid is expected to hold more than the 3 columns that
		// the upright and normal-size tests see.
		int sideways = spanCount(albums);
		
		assertTrue(sideways > 3);
		// Detaching and reattaching the grid, then idling, checks that the sideways span count
		// survives a reattach rather than going back to 3.
		parent.removeView(albums);
		parent.addView(albums);
		idle();
		assertEquals(sideways, spanCount(albums));
	}
	
	@Test
	@Config(qualifiers = "w600dp-h1000dp-large-port-mdpi")
	public void largeScreenUprightKeepsTheSpanCountGiven()
	{
		// The upright large screen and the normal landscape screen below both expect the span
		// count of 3 to stay unchanged.
		assertEquals(3, spanCount(launcherGrid()));
	}
	
	@Test
	@Config(qualifiers = "land")
	public void normalScreenKeepsTheSpanCountGiven()
	{
		assertEquals(3, spanCount(launcherGrid()));
	}
	
	@Test
	public void tapOnAnAlbumOpensItsScreen()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		
		// Taps the third album (index 2); only the class of the started activity is checked, not
		// which album it carries.
		albums(activity).getChildAt(2).performClick();
		
		assertEquals(Audioplayer_1611547968_4bb6a18b7b.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void checkboxPreferenceWrapsItsTitleAndTogglesOnClick()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SettingsFragment fragment = new SettingsFragment();
		
		// commitNow adds the fragment at once, so getListView and its first row exist after the
		// idle.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		idle();
		ViewGroup row = (ViewGroup)fragment.getListView().getChildAt(0);
		TextView title = (TextView)row.findViewById(android.R.id.title);
		
		// More than one max line on the title means a long title wraps instead of being cut off at
		// one line.
		assertTrue(title.getMaxLines() > 1);
		row.performClick();
		assertTrue(((CustomCheckboxPreference)fragment.findPreference("offline")).isChecked());
		// Reading with a default of false means this only passes if the click actually wrote true
		// under "offline".
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("offline", false));
	}
}
