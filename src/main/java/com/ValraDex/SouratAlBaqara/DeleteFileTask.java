/*
 * Deletes every given path on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.ValraDex.SouratAlBaqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports to the callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true and is ANDed with each delete without short-circuiting, so every path is
		// still tried and one failed delete makes the result false.
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
