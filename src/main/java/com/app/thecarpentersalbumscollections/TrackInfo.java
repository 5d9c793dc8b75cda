/*
 * Built by read from a MediaMetadataRetriever whose data source is already set, taking title,
 * artist, album, year and genre as the framework returns them. A source with none of the five
 * gives null instead of an all-null object, and the dialog callbacks treat that null as no info.
 */
package com.app.thecarpentersalbumscollections;

import android.media.MediaMetadataRetriever;

/**
 * The metadata of a track as the media framework reports it. Any field may be null.
 */
final class TrackInfo
{
	String title;
	String artist;
	String album;
	String year;
	String genre;
	
	/**
	 * @return the info of the retriever's source, or null when it has none of the five keys
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		
		// One key is enough: a source with only a genre still gives a TrackInfo.
		if ((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null) && (info.genre == null))
			return null;
		
		return info;
	}
}
