/*
 * Deletes the given file paths on a background thread and hands one combined result to a callback
 * on the main thread.
 */
package com.meltevex.nocopyrightsounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true so that an empty path list reports success; one failed delete turns it
		// false, and the loop still tries every remaining path.
		boolean success = true;
		for (String path : paths) {
			if (!new File(path).delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
