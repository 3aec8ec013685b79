/*
 * Binds the activity to the audio cache service. Connecting stores the service, sets the connected
 * flag and asks it to load Audio25672_cache.dat. Disconnecting clears the flag and calls
 * onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection
{
	final Audio25672 audio;

	CacheServiceConnection4(Audio25672 ad)
	{
		this.audio = ad;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		audio.cacheServiceConnected = true;
		audio.audioCacheService.requestLoad("Audio25672_cache.dat");
		Audio25672.isContinuousPlay();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		audio.cacheServiceConnected = false;
		
		Audio25672.onCacheDisconnected(audio);
		Audio25672.isContinuousPlay();
	}
}
