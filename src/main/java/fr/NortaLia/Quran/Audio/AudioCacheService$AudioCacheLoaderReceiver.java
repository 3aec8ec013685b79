/*
 * Reacts to the cache loader's result broadcasts for the owning service. Each event counts only
 * when its file name equals the service's loadingFile, so results for a load that was replaced by
 * a newer one are ignored. On success it installs the received cache map as service.cache, records
 * it as loadedFile, clears a matching pending request, attaches a load callback and forwards the
 * result; every outcome resets the loading state.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver notified by the cache loader. */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	/**
	 * Service whose loading fields and cache this receiver rewrites; onCreate creates and
	 * registers it.
	 */
	final AudioCacheService service; 

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.loadingFile)) {
				service.loadedFile = filename;
				service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
				if (filename.equals(service.pendingFile)) {
					service.pendingFile = "";
				}
				// The received map replaces the previous one, so a listener is set on it before
				// the load is announced.
				service.cache.setListener(new CacheLoadCallback(this));
				service.broadcastLoaded(filename);
				// The flags are reset only after broadcasting, so loadingFile still equals
				// filename while broadcastLoaded runs.
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
