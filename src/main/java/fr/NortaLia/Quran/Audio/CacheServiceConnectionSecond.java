/*
 * Connects the screen to the audio cache service. The service is stored and mIsServiceBound is set
 * before requestLoad asks for the screen's own cache file, so the flag is already true during that
 * call. A disconnect clears the flag, then calls onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionSecond
        implements ServiceConnection {
    CacheServiceConnectionSecond(Audio26905 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        audio.mAudioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.mIsServiceBound = true;
        audio.mAudioCacheService.requestLoad("Audio26905_cache.dat");
        Audio26905.isContinuousPlay();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.mIsServiceBound = false;
        audio.onCacheDisconnected();
        Audio26905.isContinuousPlay();
    }

    final Audio26905 audio;
}
