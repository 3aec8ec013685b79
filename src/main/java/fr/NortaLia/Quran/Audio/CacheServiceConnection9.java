/*
 * Tracks Audio26909's binding to the audio cache service. On connect it stores the service, marks
 * it bound and asks it to load "Audio26909_cache.dat". On disconnect it clears the bound flag and
 * calls clearServiceReference.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9
    implements ServiceConnection
{

    final Audio26909 activity;

    CacheServiceConnection9(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The cast expects a ServiceBinder whose getService returns an AudioCacheService.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestLoad("Audio26909_cache.dat");
        Audio26909.isContinuousPlay();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheServiceBound = false;
        Audio26909.clearServiceReference(activity);
        Audio26909.isContinuousPlay();
    }
}
