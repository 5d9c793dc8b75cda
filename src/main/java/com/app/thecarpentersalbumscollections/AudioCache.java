/*
 * Declares only StatusListener, which AudioCacheMap.setStatus calls with the key and the new
 * state.
 */
package com.app.thecarpentersalbumscollections;

/**
 * A cache of downloaded audio files, each kept under the address it was downloaded from.
 */
public interface AudioCache
{
	/**
	 * Told each time the state of a cached item changes.
	 */
	interface StatusListener
	{
		void onStatusChanged(String file, CacheItem.ItemState status);
	}
}
