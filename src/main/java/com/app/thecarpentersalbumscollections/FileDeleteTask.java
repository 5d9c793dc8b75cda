/*
 * Only the first path is used. File.delete's result, false for a missing file or one that can't be
 * removed, is boxed and handed to the callback in onPostExecute.
 */
package com.app.thecarpentersalbumscollections;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then tells its callback on the
 * main thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onFileDeleted(boolean status);
	}
	
	private final FileDeleteCallback callback;
	
	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onFileDeleted(deleted);
	}
}
