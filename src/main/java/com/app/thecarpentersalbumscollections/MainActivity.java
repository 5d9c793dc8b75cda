/*
 * Sets up a three-column ColumnGridLayoutManager over the albums RecyclerView and fills it from
 * the static ALBUMS array. Each cell is a simple_list_item_1 TextView. Its text is looked up by
 * name from the screen class, and a click starts that class through an explicit intent.
 */
package com.app.thecarpentersalbumscollections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Launcher screen: a grid of the albums; a tap opens that album's screen.
 */
public class MainActivity extends Activity
{
	/**
	 * The album screens in the order shown. Each album's name is the string album_ + the screen's
	 * simple name.
	 */
	private static final Class<?>[] ALBUMS = {
		Audioplayer_Activity.class,
		AudioplayerActivity.class,
		Audioplayer_1611547968_4bb6a18b7b.class,
		Audioplayer_1611548574_43fc75f302.class,
		Audioplayer_1611549019_9736970f66.class,
		Audioplayer_1611559807_44f72d983c.class,
		Audioplayer_1611560672_95fdbb764f.class,
		Audioplayer_1611561284_7cced9e35c.class,
		Audioplayer_1611561866_7e83ad4f6a.class,
		Audioplayer_1611634982_7b06d8f347.class
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		RecyclerView albums = (RecyclerView)findViewById(R.id.albums);
		
		albums.setLayoutManager(new ColumnGridLayoutManager(this, 3));
		albums.setAdapter(new AlbumAdapter());
	}
	
	/**
	 * One text cell per album.
	 */
	private final class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			
			// An anonymous subclass, since RecyclerView.ViewHolder is abstract and the cell needs
			// no fields of its own.
			return new RecyclerView.ViewHolder(view) {};
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			// Final so the click listener below can capture it.
			final Class<?> screen = ALBUMS[position];
			TextView name = (TextView)holder.itemView;
			
			// Looked up at run time by name: each screen class needs a string resource album_ plus
			// its simple name, for example album_Audioplayer_Activity.
			name.setText(getResources().getIdentifier("album_" + screen.getSimpleName(), "string", getPackageName()));
			name.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(MainActivity.this, screen));
				}
			});
		}
		
		@Override
		public int getItemCount()
		{
			return ALBUMS.length;
		}
	}
}
