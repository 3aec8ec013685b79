/*
 * Saves an audio cache map to a file in the app's files directory on the IntentService worker
 * thread, then reports the result by a broadcast limited to this app. onHandleIntent writes the
 * map into a ".tmp" file next to the target and renames it over the target. broadcast then adds
 * the file name to whichever result is sent.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map in EXTRA_AUDIO_CACHE to the cache file named in EXTRA_FILENAME (in the app's
 * files directory) and answers SAVED or ERROR, both with EXTRA_FILENAME. The map is written to a
 * temporary file first, so a failed save leaves the former file whole.
 */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST_SAVED = "fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent gives a null name and map, so the check below sends ERROR with a null file
		// name and no message extra.
		String file = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;
		AudioCacheMap map = intent != null ? (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE) : null;
		if (file == null || file.length() == 0 || map == null) {
			broadcast(new Intent(BROADCAST_ERROR), file);
			return;
		}
		File target = new File(getFilesDir(), file);
		File temp = new File(getFilesDir(), file + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				map.writeTo(out);
			} finally {
				// Closing in finally flushes the buffered bytes before the rename, and an
				// IOException from close takes the same error path as a failed write.
				out.close();
			}
			// renameTo reports failure by returning false rather than throwing, so it is turned
			// into an IOException to reach the cleanup below.
			if (!temp.renameTo(target)) {
				throw new IOException("Cannot replace " + target);
			}
			broadcast(new Intent(BROADCAST_SAVED), file);
		} catch (IOException e) {
			// Only the partial temp file is removed; the target was never opened for writing.
			temp.delete();
			Intent error = new Intent(BROADCAST_ERROR);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
			broadcast(error, file);
		}
	}

	private void broadcast(Intent intent, String file) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}
}
