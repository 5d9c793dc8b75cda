/*
 * Keeps download records, keyed by source address, in an access-ordered LinkedHashMap, so
 * iteration runs from the least to the most recently read or written record. Setters create a
 * record on demand through item. setStatus reports to statusListener. setCached(true) and merge
 * call trim, which deletes the files of the oldest cached records until no more than capacity are
 * cached, and reports each deletion. writeFile and readFile store and restore the capacity and the
 * records in that order.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache, each under the address it is downloaded from, least recently used
 * first. Past its capacity of cached files, the least recently used file is deleted and reported
 * to the DeleteListener. The methods are synchronized, as the map is also written on the saver's
 * worker thread.
 */
public class AudioCacheMap
{
	/**
	 * Capacity 0 and no listener: an item marked cached here would have its file deleted at once,
	 * because a count of 1 already exceeds 0.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	public interface DeleteListener
	{
		void onDeleted(String file, String path, boolean delete_status);
	}
	
	/**
	 * Neither the constructor nor readFile sets this; whoever holds the map assigns it.
	 */
	public AudioCache.StatusListener statusListener;
	public DeleteListener deleteListener;
	
	/**
	 * The most cached items to keep. Items that are not cached never count toward it.
	 */
	private final int capacity;
	
	// In access order, so each get moves an item to the end.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	
	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	/**
	 * @return the item under key, added empty when there is none
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		
		return item;
	}
	
	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}
	
	/**
	 * @return the item under key, or an empty one when there is none
	 */
	public synchronized CacheItem getItem(String key)
	{
		// Unlike item, this does not add a missing key, but a found item still moves to the end as
		// recently used.
		CacheItem item = items.get(key);
		
		// A missing key reads as CacheItem.empty(), so isCached, getStatus and getName need no
		// null check.
		return (item != null) ? item : CacheItem.empty();
	}
	
	public synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}
	
	public synchronized CacheItem.ItemState getStatus(String key)
	{
		return getItem(key).status;
	}
	
	public synchronized String getName(String key)
	{
		return getItem(key).fileName;
	}
	
	public synchronized String getPath(String key)
	{
		// Joins the shared folder and the item's file name. For a missing key the name comes from
		// CacheItem.empty().
		return new File(getDirectory(), getName(key)).getPath();
	}
	
	/**
	 * @return the folder every cache keeps its files in
	 */
	public String getDirectory()
	{
		// Built on each call from the public Music directory, so every map uses the same folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio_cache").getPath();
	}
	
	/**
	 * @return a new file name, unique to each call, that ends with the last segment of key
	 */
	public String generateFileName(String key)
	{
		// The random UUID keeps apart two downloads whose last segments match. For example, a key
		// ending in /a/song.mp3 gives a name of the form uuid_song.mp3.
		return UUID.randomUUID() + "_" + Uri.parse(key).getLastPathSegment();
	}
	
	public synchronized void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}
	
	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}
	
	public synchronized void setStatus(String key, CacheItem.ItemState status)
	{
		// item adds the key if it is missing, so a status can be set before anything else.
		item(key).status = status;
		
		// The listener runs on the calling thread while this map's lock is held.
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}
	
	public synchronized void setSizeAndStatus(String key, int size, CacheItem.ItemState status)
	{
		// Size is set first, so a listener that reads the item in onStatusChanged sees the new
		// size.
		setSize(key, size);
		setStatus(key, status);
	}
	
	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
		
		// Marking an item not cached can never push the count past capacity, so trim runs only on
		// true.
		if (cached)
			trim();
	}
	
	/**
	 * Takes in every item of other, in place of any item of this map under the same key.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		// put counts as an access in this map, so other's keys end up last, in other's order, as
		// the most recently used. The CacheItem objects themselves are shared with other.
		items.putAll(other.items);
		
		trim();
	}
	
	/**
	 * While more items are cached than the capacity, deletes the file of the least recently used
	 * cached item, marks it not cached and reports it to the DeleteListener.
	 */
	private void trim()
	{
		// Counts the cached items first. Items that are not cached stay in the map and never
		// count.
		int count = 0;
		
		for (CacheItem item : items.values())
			if (item.cached)
				count++;
		
		// Walks from the least recently used item. For example, with capacity 2 and cached items
		// A, B, C in that order, only A's file is deleted and the walk stops with the count at 2.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			
			// Checked before each item, so the walk ends as soon as the count fits.
			if (count <= capacity)
				break;
			
			if (item.cached)
			{
				File file = new File(getDirectory(), item.fileName);
				// The result of delete goes only to the listener; the item is marked not cached
				// either way.
				boolean deleted = file.delete();
				
				// Changing a field of a value is not a structural change, so the entry iterator
				// stays valid.
				item.cached = false;
				count--;
				
				if (deleteListener != null)
					deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
			}
		}
	}
	
	/**
	 * Writes the capacity and the items, least recently used first, to fileName in the app's
	 * private files.
	 */
	public synchronized void writeFile(Context context, String fileName) throws IOException
	{
		// try-with-resources closes the streams whether the writes succeed or throw.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			out.writeInt(capacity);
			// The item count is written before the items, so readFile knows how many records to
			// read.
			out.writeInt(items.size());
			
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeInt(item.size);
				// The state is stored by its enum name. readFile restores it with valueOf, which
				// throws IllegalArgumentException, not IOException, for a name that no longer
				// exists.
				out.writeUTF(item.status.name());
				out.writeBoolean(item.cached);
			}
		}
	}
	
	/**
	 * Reads a map that writeFile wrote to fileName in the app's private files. A missing file is a
	 * FileNotFoundException. The map has no listeners yet.
	 */
	public static AudioCacheMap readFile(Context context, String fileName) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			// The capacity comes first in the file. Both listeners are left null.
			AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
			
			for (int count = in.readInt(); count > 0; count--)
			{
				// item adds the keys in file order, which restores the least-recently-used order
				// as written. trim is not run here.
				CacheItem item = map.item(in.readUTF());
				
				item.fileName = in.readUTF();
				item.size = in.readInt();
				item.status = CacheItem.ItemState.valueOf(in.readUTF());
				item.cached = in.readBoolean();
			}
			
			return map;
		}
	}
}
