/*
 * Holds one service reference, set at construction, so every getService call hands back that same
 * instance without any interprocess call.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Service;
import android.os.Binder;

/**
 * The binder AudioService and AudioCacheService return from onBind. Both run in the screens'
 * process, so a bound screen gets the service itself and casts it to the class it bound.
 */
public final class ServiceBinder extends Binder {
	
	private final Service service;
	
	public ServiceBinder(Service service)
	{
		this.service = service;
	}
	
	public final Service getService()
	{
		return this.service;
	}
}
