/*
 * Connects Audio25661 to the cache service: on connect it stores the service and sets the bound
 * flag, and on disconnect it clears the flag and hands off to the screen.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio25661 to the AudioCacheService and asks it to load the screen's cache file.
 */
final class PlaylistConnection implements ServiceConnection {
	final Audio25661 owner;
	
	PlaylistConnection(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast needs the binder to be a ServiceBinder whose service is an AudioCacheService.
		owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		owner.cacheServiceBound = true;
		// The cache state file is requested as soon as the binding exists.
		owner.audioCacheService.requestLoad("Audio25661_cache.dat");
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The flag is cleared first, so it is already false when Audio25661.onCacheDisconnected
		// runs.
		owner.cacheServiceBound = false;
		Audio25661.onCacheDisconnected(owner);
	}
}
