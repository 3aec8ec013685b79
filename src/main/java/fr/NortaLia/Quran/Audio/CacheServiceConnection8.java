/*
 * Binds the screen to its audio cache service. Connecting stores the service, marks it bound and
 * asks it to load this screen's own cache file. Disconnecting clears the bound flag and hands off
 * to onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8
        implements ServiceConnection {
    CacheServiceConnection8(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.cacheBound = true;
        audio.audioCacheService.requestLoad("Audio26694_cache.dat");
        Audio26694.isContinuousPlay();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.cacheBound = false;
        audio.onCacheDisconnected();
        Audio26694.isContinuousPlay();
    }

    final Audio26694 audio;
}
