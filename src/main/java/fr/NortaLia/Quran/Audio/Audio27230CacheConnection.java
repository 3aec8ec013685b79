/*
 * Connection callbacks for the cache service used by Audio27230. On connect the binder is
 * unwrapped through ServiceBinder and stored, cacheBound is raised, and the cache file load is
 * requested at once. On disconnect both are cleared, so the owner must check cacheBound or a null
 * audioCacheService before using it.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio27230 to the AudioCacheService and asks it to load the screen's cache file.
 */
final class Audio27230CacheConnection implements ServiceConnection {
	final Audio27230 owner;

	Audio27230CacheConnection(Audio27230 audio) {
		owner = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or this cast throws
		// ClassCastException.
		owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		owner.cacheBound = true;
		// The cache state file is requested as soon as the binding exists.
		owner.audioCacheService.requestLoad("Audio27230_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.cacheBound = false;
		owner.audioCacheService = null;
	}
}
