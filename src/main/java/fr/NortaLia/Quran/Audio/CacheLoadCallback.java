/*
 * A CacheChangeListener built from a loader receiver and tied to that receiver's service.
 */
package fr.NortaLia.Quran.Audio;

/** The listener the loader receiver puts on a map it has just loaded into the service. */
final class CacheLoadCallback extends CacheChangeListener {

	CacheLoadCallback(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
