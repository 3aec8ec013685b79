/*
 * Binding callbacks that hand the cache service to the Audio25655 screen. On connect the binder is
 * unwrapped, the bound flag is set and the service is asked to load a fixed cache file. On
 * disconnect the flag clears and the screen is notified.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Audio25655 audio;

	CacheServiceConnection(Audio25655 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
		// The binder must be a ServiceBinder, or this cast throws ClassCastException.
		this.audio.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		this.audio.cacheServiceBound = true;
		this.audio.cacheService.requestLoad("Audio25655_cache.dat");
		Audio25655.isContinuousPlay();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName componentName) {
		this.audio.cacheServiceBound = false;
		Audio25655.onCacheDisconnected(this.audio);
		Audio25655.isContinuousPlay();
	}
}
