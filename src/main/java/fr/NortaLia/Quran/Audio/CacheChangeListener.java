/*
 * Forwards cache map events to AudioCacheService. A status change is broadcast at once, and an
 * item change schedules a save of the service's loaded file on the main looper.
 */
package fr.NortaLia.Quran.Audio;

import android.os.Handler;
import android.os.Looper;

/**
 * AudioCacheService's listener on its cache map: every state change is broadcast as a
 * STATUS_CHANGE, and a change of an item's file data saves the loaded cache file. The save is
 * posted to the main thread, where the service keeps its saving state, so the changes made in one
 * turn of the main thread go into one save.
 */
class CacheChangeListener implements AudioCacheListener {

	final AudioCacheService service;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable save = new Runnable() {
		@Override
		public void run() {
			// Does nothing when no file is loaded or the service is destroyed.
			service.saveCacheFile(service.loadedFile);
		}
	};

	CacheChangeListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatusChange(uri, status);
	}

	@Override
	public void onItemChanged(String uri) {
		// Removing a pending save before posting merges the saves: three item changes in one turn
		// of the main thread run saveCacheFile once.
		handler.removeCallbacks(save);
		handler.post(save);
	}
}
