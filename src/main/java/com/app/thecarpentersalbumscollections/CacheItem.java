/*
 * Mutable record whose public fields other code sets directly; nothing here moves status through
 * ItemState, and a fresh item has size 0.
 */
package com.app.thecarpentersalbumscollections;

/**
 * One track of an audio cache: the name of its file in the cache folder, its size, its state and
 * whether that file holds the whole track.
 */
public class CacheItem
{
	public enum ItemState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	public String fileName = "";
	public int size;
	public ItemState status = ItemState.READY;
	public boolean cached;
	
	/**
	 * @return an item with no file, READY and not cached
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
