/*
 * Connects the owner activity to the audio cache service. On connect it stores the service, marks
 * it bound and asks it to load this activity's own cache file. On disconnect it clears the bound
 * flag and then calls the owner's onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25667CacheServiceConnection
  implements ServiceConnection
{
  final Audio25667 owner;

  Audio25667CacheServiceConnection(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    // The binder must be a ServiceBinder that wraps an AudioCacheService; any other binder fails
    // the cast with a ClassCastException.
    this.owner.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.owner.cacheServiceBound = true;
    // The cache file name is specific to this activity, so each activity loads its own cache
    // records.
    this.owner.audioCacheService.requestLoad("Audio25667_cache.dat");
    Audio25667 activity = this.owner;
    Audio25667.isContinuousPlay();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // On disconnect cacheServiceBound drops before onCacheDisconnected runs; audioCacheService keeps its
    // reference.
    this.owner.cacheServiceBound = false;
    Audio25667.onCacheDisconnected(this.owner);
    Audio25667 activity = this.owner;
    Audio25667.isContinuousPlay();
  }
}
