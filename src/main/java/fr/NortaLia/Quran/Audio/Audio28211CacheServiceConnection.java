/*
 * Receives the binding to the cache service for the Audio28211 screen. On connect it stores the
 * service and a bound flag on the activity, then at once asks the service to load the screen's
 * cache file. On disconnect it clears the flag and passes the rest of the cleanup to the activity.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio28211CacheServiceConnection implements ServiceConnection {
	
	final Audio28211 activity;
	
	Audio28211CacheServiceConnection(final Audio28211 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Throws ClassCastException if the binder is not a ServiceBinder or the service it wraps
		// is not an AudioCacheService.
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		// Loading starts as soon as the binding arrives, using this file name.
		activity.cacheService.requestLoad("Audio28211_cache.dat");
		Audio28211.isContinuousPlay();
	}
	
	/**
	 * Both the bound flag and the stored binding are dropped when the service goes away.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.cacheServiceBound = false;
		Audio28211.onCacheDisconnected(activity);
		Audio28211.isContinuousPlay();
	}
}
