/*
 * Stores the bound cache service on the activity and asks it to load its data from
 * "Audio25657_cache.dat". On disconnect it clears the bound flag and hands the rest to
 * Audio25657.onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
	implements ServiceConnection
{

	CacheServiceConnection2(Audio25657 activity1)
	{
		activity = activity1;
	}

	@Override
	public final void onServiceConnected(ComponentName classname, IBinder ibinder)
	{
		// cacheServiceBound mirrors whether the cache service is bound and is cleared again on
		// disconnect.
		activity.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
		activity.cacheServiceBound = true;
        // Runs after cacheService is assigned, so the load request goes to the service that just
        // connected.
        activity.cacheService.requestLoad("Audio25657_cache.dat");
        Audio25657.isContinuousPlay();
	}

    @Override
	public final void onServiceDisconnected(ComponentName classname)
	{
		activity.cacheServiceBound = false;
		Audio25657.onCacheDisconnected(activity);
		Audio25657.isContinuousPlay();
	}
	
	final Audio25657 activity;
}
