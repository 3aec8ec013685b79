/*
 * Applies the outcome of one cached-file delete to AudioCacheService. A success updates the item's
 * cache state and broadcasts DELETED; a failure only broadcasts an error.
 */
package fr.NortaLia.Quran.Audio;

/** Told by FileDeleteTask how the delete of one cached file went. */
final class FileDeleteCallback {

	private final AudioCacheService service;
	private final String file;
	private final String target;

	/** file is the track uri (the cache key), target the path of its cached file. */
	FileDeleteCallback(AudioCacheService service, String file, String target) {
		this.service = service;
		this.file = file;
		this.target = target;
	}

	/**
	 * When the file is gone the item is marked not cached and READY, and DELETED is broadcast;
	 * otherwise an error naming the path is broadcast and the item stays as it was.
	 */
	void onFileDeleted(boolean deleted) {
		if (deleted) {
			// Completeness is cleared before the state change and the broadcast, so DELETED
			// listeners see the item already not cached.
			service.setItemComplete(file, false);
			service.setStatus(file, CacheState.READY);
			service.broadcastDeleted(file, target);
		} else {
			service.broadcastErrorWithMessage(file, "Cannot delete " + target);
		}
	}
}
