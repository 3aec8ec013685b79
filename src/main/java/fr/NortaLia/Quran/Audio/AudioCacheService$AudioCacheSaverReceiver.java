/*
 * Reacts to the cache saver's broadcasts for the owning service, and counts a result only when its
 * file name equals savingFile. Whatever the outcome (saved, cancelled or failed), the saving state
 * is cleared and, if requestLoad left a pendingFile, that file is loaded next. Switching between
 * cache files therefore waits until the previous file has finished being written.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver notified by the cache saver; loads the pending cache file once saving is over. */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	final AudioCacheService service; 

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// Example: requestLoad("b") while "a" is loaded sets pendingFile to "b" and saves
				// "a"; once the save of "a" is reported here, "b" is loaded and pendingFile is
				// emptied.
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCacheFile(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCacheFile(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCacheFile(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}

}
