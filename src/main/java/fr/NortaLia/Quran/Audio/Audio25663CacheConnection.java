/*
 * Tracks the owner's binding to the cache service: connecting stores the service, sets cacheBound
 * and asks it to load Audio25663_cache.dat, while disconnecting clears cacheBound.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25663CacheConnection implements ServiceConnection {
    final Audio25663 owner;

    Audio25663CacheConnection(Audio25663 audio) {
        owner = audio;
    }

    public final void onServiceConnected(ComponentName component, IBinder iBinder) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or the casts throw
        // ClassCastException.
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        owner.cacheBound = true;
        owner.audioCacheService.requestLoad("Audio25663_cache.dat");
        owner.isContinuousPlay();
    }

    public final void onServiceDisconnected(ComponentName component) {
        owner.cacheBound = false;
        Audio25663.onCacheDisconnected(owner);
        owner.isContinuousPlay();
    }
}
