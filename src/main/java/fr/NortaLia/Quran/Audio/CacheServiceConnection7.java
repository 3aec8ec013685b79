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
      // serviceBound tracks the cache service. serviceConnected tracks the playback service.
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).a();
      this.audio.serviceBound = true;
      this.audio.audioCacheService.requestLoad("Audio26665_cache.dat");
      Audio26665.access$4600();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name)
   {
      this.audio.serviceBound = false;
      // On disconnect, access$7400 runs before access$4600.
      Audio26665.access$7400(this.audio);
      Audio26665.access$4600();
   }
}
