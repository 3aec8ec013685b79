/*
 * On connect, takes the cache service from the binder, marks it bound and asks it to load a fixed
 * data file. On disconnect, clears the bound flag and notifies the owner.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
	final Audio25660 owner;
	
	CacheServiceConnection3(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		owner.cacheBound = true;
		owner.cacheService.requestLoad("Audio25660_cache.dat");
		Audio25660.isContinuousPlay();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.cacheBound = false;
		Audio25660.onCacheDisconnected(owner);
		Audio25660.isContinuousPlay();
	}
}
