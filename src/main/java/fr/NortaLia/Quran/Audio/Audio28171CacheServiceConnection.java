/*
 * Receives the cache service binding for an Audio28171 screen. On connect it stores the service,
 * marks it bound and asks it to load its saved entries from a fixed data file. On disconnect it
 * clears the flag and has the screen drop its reference.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio28171CacheServiceConnection implements ServiceConnection {
	
	final Audio28171 activity;
	
	Audio28171CacheServiceConnection(final Audio28171 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder whose service is an AudioCacheService. Anything else
		// fails this cast.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		// Loading starts as soon as the binding arrives, using this file name.
		activity.audioCacheService.requestLoad("Audio28171_cache.dat");
		Audio28171.isContinuousPlay();
	}
	
	/**
	 * Both the bound flag and the stored binding are dropped when the service goes away.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.cacheServiceBound = false;
		Audio28171.onCacheDisconnected(activity);
		Audio28171.isContinuousPlay();
	}
}
