/*
 * Connects the owner activity to the audio cache service. On connect it stores the service, sets
 * audioCacheServiceConnected and asks the service to load this activity's own cache file. On
 * disconnect it clears that flag and calls the owner's onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25671CacheServiceConnection
  implements ServiceConnection
{
  final Audio25671 owner;

  Audio25671CacheServiceConnection(Audio25671 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    // The binder must be a ServiceBinder that wraps an AudioCacheService; any other binder fails
    // the cast with a ClassCastException.
    this.owner.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.owner.audioCacheServiceConnected = true;
    // The file name is specific to this activity, so its cache records are separate from those of
    // other activities.
    this.owner.audioCacheService.requestLoad("Audio25671_cache.dat");
    Audio25671 activity = this.owner;
    Audio25671.isContinuousPlay();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // On disconnect audioCacheServiceConnected drops before onCacheDisconnected runs; audioCacheService keeps its
    // reference.
    this.owner.audioCacheServiceConnected = false;
    Audio25671.onCacheDisconnected(this.owner);
    Audio25671 activity = this.owner;
    Audio25671.isContinuousPlay();
  }
}
