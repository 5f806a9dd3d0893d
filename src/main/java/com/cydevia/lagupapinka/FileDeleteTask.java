/*
 * Runs File.delete on an AsyncTask background thread and passes whether it succeeded to the
 * callback in onPostExecute on the main thread; only the first path given to execute is used.
 */
package com.cydevia.lagupapinka;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onComplete(boolean ok);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (callback != null) {
			callback.onComplete(ok);
		}
	}
}
