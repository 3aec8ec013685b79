/*
 * Tracks the cache service binding. On connect it stores the service, sets cacheServiceBound and
 * asks it to load from a fixed data file name. On disconnect it clears the flag and lets the
 * screen react through onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
	final Audio25673 audio;

	CacheServiceConnection5(Audio25673 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		audio.cacheService = (AudioCacheService) binder.getService();
		// cacheServiceBound stays true until the service disconnects.
		audio.cacheServiceBound = true;
		audio.cacheService.requestLoad("Audio25673_cache.dat");
		Audio25673.isContinuousPlay();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheServiceBound = false;
		audio.onCacheDisconnected();
		Audio25673.isContinuousPlay();
	}
}
