/*
 * Stores the bound AudioCacheService on an Audio25665 screen, sets serviceBound and at once asks
 * the service to load that screen's cache file. On disconnect both fields are cleared.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio25665 to the AudioCacheService and asks it to load the screen's cache file.
 */
final class CacheConnection implements ServiceConnection {
	final Audio25665 owner;

	CacheConnection(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		owner.serviceBound = true;
		// The cache state file is requested as soon as the binding exists.
		owner.audioCacheService.requestLoad("Audio25665_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.serviceBound = false;
		// Unlike AudioConnection, the reference is dropped here, so null checks on
		// audioCacheService see the loss.
		owner.audioCacheService = null;
	}
}
