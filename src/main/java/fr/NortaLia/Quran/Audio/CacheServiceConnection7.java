/*
 * Receives the cache service binding for an Audio26665 screen: connecting stores the service, sets
 * the connected flag and asks the service to load a named cache file, while disconnecting clears
 * the flag and runs onCacheDisconnected; both paths end with the static isContinuousPlay() call.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles cache service connection.
 */
final class CacheServiceConnection7 implements ServiceConnection {
   final Audio26665 audio;

   CacheServiceConnection7(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder)
   {
      // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
      // throw.
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.audio.cacheServiceConnected = true;
      this.audio.audioCacheService.requestLoad("Audio26665_cache.dat");
      Audio26665.isContinuousPlay();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name)
   {
      this.audio.cacheServiceConnected = false;
      // On disconnect, onCacheDisconnected runs before isContinuousPlay.
      Audio26665.onCacheDisconnected(this.audio);
      Audio26665.isContinuousPlay();
   }
}
