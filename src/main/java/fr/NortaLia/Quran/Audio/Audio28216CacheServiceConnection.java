/*
 * Tracks the binding to the cache service. On connect it stores the service, sets cacheBound and
 * asks the service to load Audio28216_cache.dat. On disconnect it clears cacheBound and calls
 * Audio28216.onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio28216CacheServiceConnection implements ServiceConnection {
	
	final Audio28216 audio;
	
	Audio28216CacheServiceConnection(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder whose service is an AudioCacheService, otherwise
		// these casts throw ClassCastException.
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheBound = true;
		audio.cacheService.requestLoad("Audio28216_cache.dat");
		Audio28216.isContinuousPlay();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.cacheBound = false;
		Audio28216.onCacheDisconnected(audio);
		Audio28216.isContinuousPlay();
	}
}
