/*
 * Connects Audio25676 to the AudioCacheService. On connect it stores the service, sets the bound
 * flag and asks the service to load this screen's own state file. On disconnect it clears the flag
 * and hands off to onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {

	final Audio25676 audio;

	CacheServiceConnection6(Audio25676 audio1) {

		audio = audio1;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname,
			IBinder ibinder) {

		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
				.getService();
		audio.cacheServiceBound = true;
		audio.audioCacheService.requestLoad("Audio25676_cache.dat");
		Audio25676.isContinuousPlay();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {

		audio.cacheServiceBound = false;
		Audio25676.onCacheDisconnected(audio);
		Audio25676.isContinuousPlay();
	}
}
