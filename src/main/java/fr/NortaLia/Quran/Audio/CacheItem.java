/*
 * Immutable value for one cache entry: a state, a complete flag, a size, a file path and a
 * playback position. Getters expose the state and the complete flag, and the other fields are read
 * directly within the package.
 */
package fr.NortaLia.Quran.Audio;

/**
 * One entry of the audio cache. Items never change: AudioCacheMap replaces an item to change it,
 * so a screen's background task can read one while the service updates the map.
 */
public final class CacheItem {

	private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, 0, "", 0);

	final CacheState state;
	/** True once the file at path holds the whole download. */
	final boolean cached;
	/** The number set by setItemSize and setItemState. */
	final int size;
	/** Where the file is (or will be) downloaded; "" when none. */
	final String path;
	/** Where playback of the track stands, in ms; screens set 0 when they rewind it. */
	final int position;

	CacheItem(CacheState state, boolean cached, int size, String path, int position) {
		// A null state becomes NONE and a null path becomes "", so readers need not check them for
		// null; size and position are stored without any check.
		this.state = state != null ? state : CacheState.NONE;
		this.cached = cached;
		this.size = size;
		this.path = path != null ? path : "";
		this.position = position;
	}

	/** The item returned for a track the cache knows nothing about: NONE, not cached. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheState getState() {
		return state;
	}

	public boolean isCached() {
		return cached;
	}
}
