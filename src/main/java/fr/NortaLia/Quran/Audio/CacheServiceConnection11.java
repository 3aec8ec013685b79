/*
 * Keeps the activity's link to the cache service. On connect it stores the service taken from the
 * binder, marks it bound and asks it to load the named cache file. On disconnect it clears the
 * flag and hands off to the activity.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection implementation for cache service.
 *
 */
final class CacheServiceConnection11 implements ServiceConnection {
	final Audio28055 activity;
	
	CacheServiceConnection11(Audio28055 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The casts assume the binder is a ServiceBinder holding an AudioCacheService; any other
		// binder throws ClassCastException.
		activity.cacheService = 
			(AudioCacheService) ((ServiceBinder)service).getService();
		activity.cacheServiceBound = true;
		
		activity.cacheService.requestLoad("Audio28055_cache.dat");
		Audio28055.isContinuousPlay();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// The bound flag drops first; onCacheDisconnected then clears cacheService.
		activity.cacheServiceBound = false;
		
		Audio28055.onCacheDisconnected(activity);
		Audio28055.isContinuousPlay();
	}
}
