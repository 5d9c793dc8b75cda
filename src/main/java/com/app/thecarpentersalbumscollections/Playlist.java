/*
 * Mutable playlist data with two builders. PlaylistLoader round-trips a playlist through one JSON
 * object in a private app file and tracks its progress in a volatile state that another thread may
 * set to CANCELLED. PlaylistExpander builds tracks from parallel string arrays and can be
 * cancelled between entries. A cancelled read keeps the loader's earlier playlist, and a cancelled
 * expander hands over null.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its details and its tracks.
 */
public class Playlist
{
	public String id;
	public String name;
	public String author;
	public String imagePath;
	public String description;
	public String category;
	public List<AudioItem> tracks = new ArrayList<>();
	
	public Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Reads a playlist from, or writes one to, a file in the app's private files. The file holds
	 * one JSON object: the time it was saved, the playlist's fields and its tracks.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			READY, READING, WRITING, DONE, ERROR, CANCELLED
		}
		
		/** Set to CANCELLED from another thread to stop a read. */
		public volatile LoadState state = LoadState.READY;
		
		/** When the file last read or written was saved. */
		public long savedAtMillis;
		
		/**
		 * The playlist to write, or the one the last finished read built; a cancelled or failed
		 * read leaves it as it was.
		 */
		private Playlist playlist;
		
		public PlaylistLoader()
		{
		}
		
		/** A loader that writes the given playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		/**
		 * Reads the file: a missing one throws FileNotFoundException, a broken one IOException. A
		 * cancel stops the read between tracks and keeps nothing.
		 */
		public void readFile(Context context, String filename) throws IOException
		{
			// Any earlier state, CANCELLED included, is replaced here, so a cancel only counts
			// once the read is under way.
			state = LoadState.READING;
			
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))
			{
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				
				for (int count; (count = reader.read(buffer)) > 0; )
					text.append(buffer, 0, count);
				
				JSONObject json = new JSONObject(text.toString());
				// tracks and savedAtMillis are required, and a missing one throws JSONException,
				// which is rethrown below as IOException. Every other key is optional and reads as
				// null.
				JSONArray items = json.getJSONArray("tracks");
				Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
				
				// Set before the tracks are read, so it changes even when a cancel later throws
				// the result away.
				savedAtMillis = json.getLong("savedAtMillis");
				read.author = json.optString("author", null);
				read.imagePath = json.optString("imagePath", null);
				read.description = json.optString("description", null);
				read.category = json.optString("category", null);
				
				// Example: with 12 tracks and a cancel while the fifth is read, the loop exits
				// before the sixth and read is never kept.
				for (int i = 0; (i < items.length()) && !isCancelled(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					
					read.tracks.add(new AudioItem(item.optString("title", null), item.optString("description", null),
							item.optString("url", null), item.optString("type", null)));
				}
				
				// After a cancel, state stays CANCELLED, which the finally block below leaves
				// alone.
				if (!isCancelled())
				{
					playlist = read;
					state = LoadState.DONE;
				}
			}
			catch (JSONException e)
			{
				// Malformed JSON or a missing required key reaches callers as IOException, with
				// the JSONException as its cause.
				throw new IOException(e);
			}
			finally
			{
				// Still reading here means the read threw.
				if (isReading())
					state = LoadState.ERROR;
			}
		}
		
		/**
		 * Writes the playlist, stamped with the time now, replacing the file.
		 */
		public void writeFile(Context context, String filename) throws IOException
		{
			state = LoadState.WRITING;
			// Stamped before writing, so the loader keeps this time even when the write then
			// fails.
			savedAtMillis = System.currentTimeMillis();
			
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
			{
				JSONArray items = new JSONArray();
				
				// Needs a playlist: the loader must have been built with one or have finished a
				// read.
				for (AudioItem item : playlist.tracks)
					items.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("url", item.url).put("type", item.type));
				
				// put with a null value leaves the key out, and optString then reads it back as
				// null, so null fields survive a write and read.
				writer.write(new JSONObject().put("savedAtMillis", savedAtMillis).put("id", playlist.id)
						.put("name", playlist.name).put("author", playlist.author).put("imagePath", playlist.imagePath)
						.put("description", playlist.description).put("category", playlist.category)
						.put("tracks", items).toString());
				
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				// Still writing here means the write threw.
				if (isWriting())
					state = LoadState.ERROR;
			}
		}
		
		/**
		 * @return the playlist the last read built, or null if there was none
		 */
		public Playlist createPlaylist(Context context)
		{
			// Also returns the playlist given to the writing constructor when no read has replaced
			// it.
			return playlist;
		}
		
		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}
		
		public boolean hasError()
		{
			return state == LoadState.ERROR;
		}
		
		public boolean isReading()
		{
			return state == LoadState.READING;
		}
		
		public boolean isWriting()
		{
			return state == LoadState.WRITING;
		}
	}
	
	/**
	 * Builds a playlist with one track per entry of four string arrays. cancel() stops it between
	 * entries.
	 */
	public static class PlaylistExpander
	{
		private enum ExpandState
		{
			PREPARING, EXPANDING, DONE, CANCELLED
		}
		
		public String author;
		public String imagePath;
		public String description;
		public String category;
		
		private final Playlist playlist;
		
		/**
		 * Volatile so that a cancel() from another thread is seen by the expand loop.
		 */
		private volatile ExpandState state = ExpandState.PREPARING;
		
		public PlaylistExpander(String id, String name)
		{
			playlist = new Playlist(id, name);
		}
		
		/**
		 * Adds a track for each file, with the title, description and type at the same index.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// A cancel before expand keeps CANCELLED, and the loop below then adds nothing.
			if (!isCancelled())
				state = ExpandState.EXPANDING;
			
			// titles, descriptions and trackTypes must be at least as long as files; entry i
			// becomes AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]).
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
				playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			
			if (!isCancelled())
				state = ExpandState.DONE;
			
			return this;
		}
		
		/**
		 * @return the expanded playlist, or null when no track was built or the expander was
		 *         cancelled
		 */
		public Playlist toPlaylist()
		{
			// Empty arrays or a cancel give null. The four detail fields are copied only here, so
			// they can be set at any time before this call.
			if (isCancelled() || playlist.tracks.isEmpty())
				return null;
			
			playlist.author = author;
			playlist.imagePath = imagePath;
			playlist.description = description;
			playlist.category = category;
			
			return playlist;
		}
		
		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}
		
		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
		
		public boolean isPreparing()
		{
			return state == ExpandState.PREPARING;
		}
		
		public boolean isExpanding()
		{
			return state == ExpandState.EXPANDING;
		}
	}
}
