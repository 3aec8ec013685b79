package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection13 implements ServiceConnection
{
    final Audio28287 activity;
    
    CacheServiceConnection13(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // cacheServiceBound is set before the load of this activity's cache file is requested.
        this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.cacheServiceBound = true;
        this.activity.cacheService.requestLoad("Audio28287_cache.dat");
        Audio28287.isContinuousPlay();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        // cacheServiceBound is cleared before the disconnect is handled.
        this.activity.cacheServiceBound = false;
        Audio28287.handleCacheDisconnect(this.activity);
        Audio28287.isContinuousPlay();
    }
}
