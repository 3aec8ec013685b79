/*
 * Declares the cache calls keyed by track uri, in three groups: lookups, which answer for an
 * unknown uri without failing; path helpers built from the directory and the uri; and setters, any
 * of which may be the first call made for a uri, since each adds the item when it is missing.
 */
package fr.NortaLia.Quran.Audio;

/**
 * The audio cache as its users see it: AudioCacheMap holds it, AudioCacheService passes each call
 * on to the map it holds. Keys are track uris. The setters add an item when there is none for the
 * uri.
 */
public interface PendingTask {

	boolean hasItem(String file);

	/** The item for the uri, or CacheItem.empty() when there is none. */
	CacheItem getItem(String file);

	boolean isCached(String file);

	/** The item's state, NONE when there is no item. */
	CacheState getStatus(String file);

	/** The item's file path, "" when there is none. */
	String getPath(String file);

	/** The directory cached files are downloaded to. */
	String getDirectory();

	/** A file name for the uri, made of a hash of the whole uri and its last path segment. */
	String getFileName(String location);

	/** A path in the directory, named after the uri, where no file exists yet. */
	String createTempPath(String location);

	void setStatus(String file, CacheState status);

	/** Sets the item's size (see setItemSize) and state at once. */
	void setItemState(String file, int size, CacheState state);

	void setItemComplete(String file, boolean complete);

	void setItemSize(String file, int size);

	void setItemPath(String file, String path);

	void setListener(AudioCacheListener listener);
}
