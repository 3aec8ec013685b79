/*
 * Connects Audio26663 to the AudioCacheService. On connect it stores the service, sets
 * cacheServiceBound and requests a load of this screen's own state file. On disconnect it clears
 * the flag and passes control to onCacheDisconnected.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheServiceConnection implements ServiceConnection {

	final Audio26663 audio;

	SecondCacheServiceConnection(Audio26663 audio1) {

		audio = audio1;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname,
			IBinder ibinder) {

		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
				.getService();
		audio.cacheServiceBound = true;
		audio.audioCacheService.requestLoad("Audio26663_cache.dat");
		Audio26663.isContinuousPlay();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {

		audio.cacheServiceBound = false;
		Audio26663.onCacheDisconnected(audio);
		Audio26663.isContinuousPlay();
	}
}
