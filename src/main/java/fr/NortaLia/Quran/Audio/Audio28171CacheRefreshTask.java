/*
 * Reconciles each playlist entry's record in the owner's audio cache service with storage and the
 * player, on a background thread. It clears cached flags whose file is gone, starts downloads for
 * queued entries when downloading is possible, stops entries still marked as playing for a track
 * the player has left, and copies the player's live state onto the current item. All inputs are
 * read through owner's fields, so owner must be set before execute. doInBackground reports whether
 * any entry changed, and onPostExecute uses that on the UI thread to decide whether to redraw
 * owner's list.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings cache entries for the playlist in line with the audio service's current state. Returns
 * Boolean true if any entry changed.
 */
final class Audio28171CacheRefreshTask extends AsyncTask implements PlaylistLoadTask {
	
	/**
	 * Must be set before execute, because doInBackground reads it without a null check.
	 */
	Audio28171 owner;
	
	/**
	 * Runs off the UI thread. params are ignored, and everything is read through owner.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		
		// With no playlist or no cache service there is nothing to sync. False skips the adapter
		// refresh.
		if (owner.playlist == null || owner.audioCacheService == null) {
			return Boolean.valueOf(changed);
		}
		
		// Storage and download availability are read once, so every entry in this pass is judged
		// against the same snapshot even if either changes during the walk.
		final boolean storageAvailable = NetworkState.isStorageAvailable();
		final boolean canDownload = NetworkState.canDownload();
		// The size is read once, so entries added during the walk wait for the next pass.
		final int size = owner.playlist.size();
		
		if (owner.audioService != null) {
			final boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
			AudioItem currentItem;
			
			// When the service is playing another list, the empty item matches nothing, so every
			// PLAYING or STREAMING entry gets stopped.
			if (sameList) {
				currentItem = owner.audioService.getCurrentItem();
			} else {
				currentItem = AudioItem.empty();
			}
			
			// Checking isCancelled on each pass lets a cancel stop the loop between items.
			for (int i = 0; i < size && !isCancelled(); ++i) {
				final AudioItem item = owner.playlist.getItem(i);
				
				if (item != null) {
					final String uri = item.getUri();
					final boolean sameItem = item.isSameAs(currentItem);
					
					if (owner.audioCacheService.hasItem(uri)) {
						final CacheItem cache = owner.audioCacheService.getItem(uri);
						
						// Cached flags are cleared unless storage is available and the file is
						// still in the cache.
						if (cache.isCached() && !(storageAvailable && owner.isCached(uri))) {
							owner.audioCacheService.setItemComplete(uri, false);
							changed = true;
						}
						
						final CacheState state = cache.getState();
						
						// Queued entries start downloading only when downloads are allowed; they
						// skip the stale play-state check below.
						if (canDownload && state == CacheState.QUEUED) {
							// Only downloadable, non-live entries leave the queue. Any other entry
							// stays QUEUED and is looked at again on the next pass.
							if (item.isDownloadable() && !item.getSource().isLiveStream()) {
								owner.audioCacheService.startDownload(uri, false, false);
							}
						} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
							if (!sameList || !sameItem) {
								owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					
					// The current item's status follows the player; a stopped player leaves it.
					if (sameList && sameItem) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
							} else {
								owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
							}
							// The status is written, and changed is set, on every pass while the
							// current item plays or is paused, even if it already held that state.
							// Such a pass therefore always ends in a list redraw.
							changed = true;
						} else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
		} else {
			// Without an audio service, only cached flags are reset and play states are left
			// alone.
			for (int i = 0; i < size && !isCancelled(); ++i) {
				final AudioItem item = owner.playlist.getItem(i);
				
				if (item != null) {
					final String uri = item.getUri();
					
					if (owner.audioCacheService.hasItem(uri)
							&& owner.audioCacheService.getItem(uri).isCached()
							&& !(storageAvailable && owner.isCached(uri))) {
						owner.audioCacheService.setItemComplete(uri, false);
						changed = true;
					}
				}
			}
		}
		
		return Boolean.valueOf(changed);
	}
	
	@Override
	protected final void onCancelled() {
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		// doInBackground returns a Boolean on every path, so this cast holds.
		final Boolean outcome = (Boolean) result;
		
		// The list refreshes only when something changed and the task was not cancelled.
		if (!isCancelled() && outcome.booleanValue()) {
			final BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
