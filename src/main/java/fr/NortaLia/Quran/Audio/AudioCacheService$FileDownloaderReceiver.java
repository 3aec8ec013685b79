/*
 * Mirrors the file downloader's progress into the shared cache map and re-broadcasts it under the
 * service's own actions. Each event is keyed by the source URI and dropped unless that URI is
 * non-empty and already an item of service.cache. Downloading and finished events update the
 * status and are forwarded, and a finished download also marks the item complete and passes the
 * autoplay flag on. A cancellation only updates the status, and an error sets ERROR and sends
 * either the downloader's message or a bare error.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver notified by the file downloader; updates the cache state and forwards the events. */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (source != null && source.length() > 0) {
				if (service.cache.hasItem(source)) {
					String target = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					service.cache.setStatus(source, CacheState.DOWNLOADING);
					service.broadcastDownloading(source, target);
				}
			}
		}
		// The action strings differ, so at most one branch runs even though this is a separate if.
		if ("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (source != null && source.length() > 0) {
				if (service.cache.hasItem(source)) {
					String target = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// The item is marked complete before its status becomes DOWNLOADED, and
					// autoplay defaults to false when the downloader omits it.
					service.cache.setItemComplete(source, true);
					service.cache.setStatus(source, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					service.broadcastDownloaded(source, target, autoplay);
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (source != null && source.length() > 0) {
				if (service.cache.hasItem(source)) {
					service.cache.setStatus(source, CacheState.CANCELLED);
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.ERROR".equals(action)) {
			String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (source != null && source.length() > 0) {
				if (service.cache.hasItem(source)) {
					service.cache.setStatus(source, CacheState.ERROR);
					String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					// A missing or empty message falls back to broadcastError, which sends an
					// empty EXTRA_FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						service.broadcastErrorFile(errorMessage);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}

}
