/*
 * Tracks the owner's binding to the cache service: connecting stores the service, sets cacheFlag
 * and asks it to load Audio25664_cache.dat, while disconnecting clears cacheFlag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25664CacheConnection implements ServiceConnection {
    final Audio25664 owner;

    Audio25664CacheConnection(Audio25664 audio) {
        owner = audio;
    }

    public final void onServiceConnected(ComponentName component, IBinder iBinder) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or the casts throw
        // ClassCastException.
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        owner.cacheFlag = true;
        owner.audioCacheService.requestLoad("Audio25664_cache.dat");
        owner.isContinuousPlay();
    }

    public final void onServiceDisconnected(ComponentName component) {
        owner.cacheFlag = false;
        Audio25664.onCacheDisconnected(owner);
        owner.isContinuousPlay();
    }
}
