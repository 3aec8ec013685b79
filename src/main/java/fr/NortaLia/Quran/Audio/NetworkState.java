/*
 * Answers storage and network questions from a Context stored once by init; each method copies it
 * into a local first, so one call works with a single value.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The two questions the screens' cache refresh tasks ask before they go through the cache, also
 * asked by AudioCacheService. Both need the application context, which AudioCacheService gives on
 * creation: the tasks only run while it is bound. Until then both answer false.
 */
public final class NetworkState {

	/**
	 * Volatile so a task thread sees the context that init stored on another thread.
	 */
	private static volatile Context context;

	private NetworkState() {
	}

	static void init(Context c) {
		// The application context is kept, so this static field holds no screen or service alive.
		context = c.getApplicationContext();
	}

	/** Whether the cache directory is there (or can be made), so cached files can be read and written. */
	public static boolean isStorageAvailable() {
		Context c = context;
		if (c == null) {
			return false;
		}
		File dir = new File(AudioCacheMap.getDefaultDirectory(c));
		// mkdirs also creates missing parents, and returns false if the directory still could not
		// be made.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Whether queued downloads may start: a network connection is up. */
	public static boolean canDownload() {
		Context c = context;
		if (c == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
