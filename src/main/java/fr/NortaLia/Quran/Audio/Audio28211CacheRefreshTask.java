/*
 * Runs in the background to bring the cache service's record for each playlist item in line with
 * storage and the player, and returns whether any record changed. Completed flags are cleared for
 * items that are no longer cached, queued items may start downloading, and play states follow the
 * one item the player is on. Without a player, only the completed flags are checked. onPostExecute
 * redraws the list adapter only when the result is true and the task was not cancelled.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio28211CacheRefreshTask extends AsyncTask {
	
	/**
	 * Must be set before execute, because doInBackground and onPostExecute both read it without a
	 * null check.
	 */
	Audio28211 audio;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		
		// Without a playlist or a cache service there is nothing to reconcile, so the result is
		// false.
		if (audio.playlist == null || audio.cacheService == null) {
			return new Boolean(changed);
		}
		
		{
			final boolean storageAvailable = NetworkState.isStorageAvailable();
			final boolean canDownload = NetworkState.canDownload();
			
			final int size;
			
			if (audio.audioService != null) {
				// Player state only counts when the service holds the same playlist. Otherwise
				// each entry is compared with an empty item instead of the service's current one.
				final boolean sameList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem;
				
				if (sameList) {
					currentItem = audio.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				
				size = audio.playlist.size();
				
				// isCancelled is checked before each item, so a cancelled task stops early but
				// keeps the changes it has already made.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					final AudioItem item = audio.playlist.getItem(i);
					
					if (item != null) {
						final String id = item.getUri();
						final boolean sameItem = item.isSameAs(currentItem);
						
						if (audio.cacheService.hasItem(id)) {
							final CacheItem cache = audio.cacheService.getItem(id);
							
							if (cache.isCached()) {
								// Completed flags are cleared unless storage is available and the item
								// is still cached.
								final boolean keep = storageAvailable && audio.isCached(id);
								
								if (!keep) {
									audio.cacheService.setItemComplete(id, false);
									changed = true;
								}
							}
							
							final CacheState state = cache.getState();
							
							// While downloads are possible, QUEUED entries start their download and skip the
							// stale play-state check below.
							if (canDownload && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getSource().isLiveStream()) {
									audio.cacheService.startDownload(item.getUri(), false, false);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// A playing or streaming mark on an entry that is not the player's
								// current item is stale, so it becomes STOPPED.
								if (!sameList || !sameItem) {
									audio.cacheService.setStatus(id, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// This test sits outside the hasItem check, so the current entry's status
						// is set from the player whether or not hasItem was true. A player that is
						// neither playing nor paused leaves the status unchanged.
						if (sameList && sameItem) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setStatus(id, CacheState.STREAMING);
									changed = true;
								} else {
									audio.cacheService.setStatus(id, CacheState.PLAYING);
									changed = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setStatus(id, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				
				return new Boolean(changed);
			} else {
				size = audio.playlist.size();
				
				for (int i = 0; i < size && !isCancelled(); ++i) {
					final AudioItem item = audio.playlist.getItem(i);
					
					if (item != null) {
						final String id = item.getUri();
						
						if (audio.cacheService.hasItem(id)) {
							{
								final CacheItem cache = audio.cacheService.getItem(id);
								
								if (cache.isCached()) {
									final boolean keep = storageAvailable && audio.isCached(id);
									
									if (!keep) {
										audio.cacheService.setItemComplete(id, false);
										changed = true;
									}
								}
							}
						}
					}
				}
				
				return new Boolean(changed);
			}
		}
	}
	
	@Override
	protected final void onCancelled() {
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		final Boolean outcome = (Boolean) result;
		
		if (!isCancelled() && outcome) {
			final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
