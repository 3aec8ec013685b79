package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection
{
    final Audio31341 activity;
    
    CacheServiceConnectionAlt(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // cacheServiceBound is set before the load of this activity's cache file is requested.
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.cacheServiceBound = true;
        this.activity.audioCacheService.requestLoad("Audio31341_cache.dat");
        Audio31341.isContinuousPlay();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        // cacheServiceBound is cleared before the disconnect is handled.
        this.activity.cacheServiceBound = false;
        Audio31341.handleCacheDisconnect(this.activity);
        Audio31341.isContinuousPlay();
    }
}
