/*
 * Receives the cache-service binding callbacks for Audio27295: on connect it stores the service,
 * sets the flag and asks the service to load this activity's own cache file; on disconnect it
 * clears the flag and notifies the activity.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service binding; cacheServiceBound tracks this binding, not the playback one.
 */
final class CacheServiceConnection22 implements ServiceConnection {
    final Audio27295 activity;

    CacheServiceConnection22(Audio27295 a) { activity = a; }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
        // ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestLoad("Audio27295_cache.dat");

        Audio27295.isContinuousPlay();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        Audio27295.onCacheDisconnected(activity);

        Audio27295.isContinuousPlay();
    }
}
