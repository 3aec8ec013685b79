/*
 * Background pass that brings the cache service's per-track records in line with storage and
 * playback for the owner's playlist. For each item with a record, it drops the complete flag when
 * the file is not usable, starts queued downloads when allowed, and moves stale PLAYING or
 * STREAMING records to STOPPED. The record of the track the player service is on is then marked
 * STREAMING, PLAYING or PAUSED. owner has no constructor and must be assigned before execute().
 * The result says whether any record changed, and onPostExecute refreshes the list adapter only in
 * that case.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTask extends AsyncTask<Object, Void, Boolean> {
	Audio25660 owner;

	@Override
	protected Boolean doInBackground(Object... params) {
		if (owner.playlist != null && owner.cacheService != null) {
			boolean storageAvailable = NetworkState.isStorageAvailable();
			boolean allowQueueing = NetworkState.canDownload();
			
			boolean changed = false;
			
			if (owner.audioService != null) {
				boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				
				// Outside the service's playlist, tracks are compared against AudioItem.empty(), but
				// that match only counts together with currentPlaylist, which is then false.
				AudioItem currentTrack = currentPlaylist
						? owner.audioService.getCurrentItem()
						: AudioItem.empty();
				
				int trackCount = owner.playlist.size();
				
				// isCancelled() is checked before each item, so a cancel stops the walk partway.
				// Records already written stay changed.
				for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					
					// The item's URI is the key for every cache-service call below.
					String trackKey = item.getUri();
					boolean currentTrackMatch = item.isSameAs(currentTrack);				
					
					if (owner.cacheService.hasItem(trackKey)) {
						CacheItem cacheItem = owner.cacheService.getItem(trackKey);
						
						if (cacheItem.isCached()) {
							// Entries flagged by isCached() are cleared whenever storage is unavailable or
							// isCached returns false for the key.
							if (! storageAvailable || ! owner.isCached(trackKey)) {
								owner.cacheService.setItemComplete(trackKey, false);
								changed = true;
							}
						}
						
						CacheState cacheState = cacheItem.getState();
						
						// Starting a download does not set changed, so a download start alone
						// never triggers a list refresh.
						if (allowQueueing && cacheState == CacheState.QUEUED) {
							if (item.isDownloadable()) {
								if (! item.getSource().isLiveStream()) {
									owner.cacheService.startDownload(item.getUri(), false, false);
								}
							}
						} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
							// Stop unused tracks.
							if (! currentPlaylist || ! currentTrackMatch) {
								owner.cacheService.setStatus(trackKey, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					
					// This runs whether or not the cache has a record for the key. Example: if the
					// service is streaming the current track, its key gets STREAMING. If the
					// service is neither playing nor paused, nothing is written.
					if (currentPlaylist && currentTrackMatch) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.cacheService.setStatus(trackKey, CacheState.STREAMING);
								changed = true;
							} else {
								owner.cacheService.setStatus(trackKey, CacheState.PLAYING);
								changed = true;
							}
						} else if (owner.audioService.isPaused()) {
							owner.cacheService.setStatus(trackKey, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without the player service only the isCached() flag is reconciled; play states are left
				// as they are.
				int trackCount = owner.playlist.size();
				
				for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					
					String trackKey = item.getUri();
					
					if (owner.cacheService.hasItem(trackKey)) {
						CacheItem cacheItem = owner.cacheService.getItem(trackKey);
						
						if (cacheItem.isCached()) {
							if (! storageAvailable || ! owner.isCached(trackKey)) {
								owner.cacheService.setItemComplete(trackKey, false);
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		} else {
			if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return Boolean.FALSE;
		}
	}
	
	@Override
	protected void onCancelled() {
		// Do nothing
	}
	
	@Override
	protected void onPostExecute(Boolean changed) {
		// changed is unboxed here; doInBackground only returns non-null values.
		if (! isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
