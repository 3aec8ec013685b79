/*
 * Turns a saved cache file into an AudioCacheMap and reports the result to this app by broadcast.
 * The work runs on the IntentService's worker thread one intent at a time, so a slow read never
 * blocks the caller.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file named in EXTRA_FILENAME (in the app's files directory) and answers LOADED
 * with the map in EXTRA_AUDIO_CACHE, or ERROR; both carry EXTRA_FILENAME. A missing file loads an
 * empty map. The loaded map gets the current cache directory.
 */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST_LOADED = "fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_ERROR = "fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, or a missing or empty name, is answered with ERROR at once and carries no
		// error message extra.
		String file = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;
		if (file == null || file.length() == 0) {
			broadcast(new Intent(BROADCAST_ERROR), file);
			return;
		}
		try {
			AudioCacheMap map = read(new File(getFilesDir(), file));
			// The file holds no directory, so it is set here from the current storage state.
			map.setDirectory(AudioCacheMap.getDefaultDirectory(this));
			Intent loaded = new Intent(BROADCAST_LOADED);
			loaded.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
			broadcast(loaded, file);
		} catch (IOException e) {
			// A failed read, a wrong version or an unknown state all end here, and the exception
			// text is sent back in EXTRA_ERROR_MESSAGE.
			Intent error = new Intent(BROADCAST_ERROR);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
			broadcast(error, file);
		}
	}

	private static AudioCacheMap read(File source) throws IOException {
		if (!source.exists()) {
			return new AudioCacheMap();
		}
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
		try {
			return AudioCacheMap.readFrom(in);
		} finally {
			// The stream is closed even when readFrom throws, before the exception reaches
			// onHandleIntent.
			in.close();
		}
	}

	private void broadcast(Intent intent, String file) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}
}
