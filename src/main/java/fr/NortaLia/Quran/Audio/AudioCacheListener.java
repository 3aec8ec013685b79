package fr.NortaLia.Quran.Audio;

/** Told by AudioCacheMap when one of its items changes. Calls may come from any thread. */
public interface AudioCacheListener {

	/** The item's state changed to status. */
	void onStatusChanged(String uri, CacheState status);

	/** The item's stored data changed (cached flag, path, size or position): the map is worth saving. */
	void onItemChanged(String uri);
}
