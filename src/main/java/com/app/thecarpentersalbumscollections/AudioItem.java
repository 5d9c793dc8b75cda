/*
 * A plain track record with four public, mutable fields. AlbumListActivity lists title and passes
 * url to TrackInfoLoader.
 */
package com.app.thecarpentersalbumscollections;

/**
 * One track of a playlist: url is the address the track is played and read from.
 */
public class AudioItem
{
	public String title;
	public String description;
	public String url;
	public String type;
	
	public AudioItem(String title, String description, String url, String type)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}
}
