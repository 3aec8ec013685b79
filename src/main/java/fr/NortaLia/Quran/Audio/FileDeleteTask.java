/*
 * Runs a single file delete on an AsyncTask worker and hands the outcome to a FileDeleteCallback
 * on the main thread.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute off the main thread, then tells the callback. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	/** True when the file no longer exists afterwards. */
	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used, so execute needs at least one.
		File file = new File(paths[0]);
		// A file that was already missing also counts as deleted, since delete() returns false for
		// it.
		return Boolean.valueOf(file.delete() || !file.exists());
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onFileDeleted(deleted.booleanValue());
	}
}
