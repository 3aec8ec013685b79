/*
 * Walks the owner's playlist on an AsyncTask background thread, writing corrections into the cache
 * service, then redraws the list on the UI thread only if a write was made. Two loops share the
 * same completeness rule; the one used when a player service exists also starts queued downloads
 * and keeps play states in line with the player.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Audio25665's background pass that reconciles each playlist track's cache entry with network
 * state and the player. It returns whether anything changed, so the list redraws only when needed.
 * It is kept in the screen's cancellable task field, which onStop cancels.
 */
final class Audio25665CacheRefreshTask extends AsyncTask<Object, Void, Boolean> implements TrackInfoTask {
	/** Must be set before execute: doInBackground reads it without a null check. */
	Audio25665 owner;

	@Override
	protected Boolean doInBackground(Object... params) {
		// Without a playlist or cache service there is nothing to reconcile, and false skips the
		// redraw.
		if (owner.playlist == null || owner.audioCacheService == null) {
			return Boolean.FALSE;
		}
		
		// Both checks are read once per run, so every track in this pass sees the same answers.
		boolean available = NetworkState.isStorageAvailable();
		boolean canDownload = NetworkState.canDownload();
		// Set by every write that can alter a row; starting a download does not set it.
		boolean changed = false;
		
		if (owner.audioService != null) {
			// samePlaylist decides whether the service's current item can match any row of this
			// playlist.
			boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
			
			// Outside the service's playlist, tracks are compared against the empty item, and
			// that match only counts together with currentPlaylist, which is then false.
			AudioItem currentTrack = samePlaylist
					? owner.audioService.getCurrentItem()
					: AudioItem.empty();
			
			int trackCount = owner.playlist.size();
			
			// isCancelled is checked on every pass so a cancelled task stops early; entries
			// already updated stay updated.
			for (int i = 0; i < trackCount && !isCancelled(); ++i) {
				AudioItem item = owner.playlist.getItem(i);
				if (item == null) continue;
				
				// The URI is the cache key for every cache service call below.
				String trackKey = item.getUri();
				boolean currentTrackMatch = item.isSameAs(currentTrack);
				
				if (owner.audioCacheService.hasItem(trackKey)) {
					// getItem is reached only after hasItem confirmed the key, and its result is
					// used without a null check.
					CacheItem cacheItem = owner.audioCacheService.getItem(trackKey);
					
					// A complete entry stays complete only while storage is available and its
					// file is still there.
					if (cacheItem.isCached()) {
						if (!available || !owner.isCached(trackKey)) {
							owner.audioCacheService.setItemComplete(trackKey, false);
							changed = true;
						}
					}
					
					CacheState cacheState = cacheItem.getState();
					
					if (canDownload && cacheState == CacheState.QUEUED) {
						// Only downloadable items that are not live streams are fetched; other
						// queued entries stay queued.
						if (item.isDownloadable() && !item.getSource().isLiveStream()) {
							owner.audioCacheService.startDownload(item.getUri(), false, false);
						}
					} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
						// Stop unused tracks.
						if (!samePlaylist || !currentTrackMatch) {
							owner.audioCacheService.setStatus(trackKey, CacheState.STOPPED);
							changed = true;
						}
					}
				}
				
				// The current track's state follows the player: streaming, playing or paused.
				if (samePlaylist && currentTrackMatch) {
					if (owner.audioService.isPlaying()) {
						if (owner.audioService.isStreaming()) {
							owner.audioCacheService.setStatus(trackKey, CacheState.STREAMING);
						} else {
							owner.audioCacheService.setStatus(trackKey, CacheState.PLAYING);
						}
						changed = true;
					} else if (owner.audioService.isPaused()) {
						owner.audioCacheService.setStatus(trackKey, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		} else {
			// Without the player service only completeness is reconciled; play states are left
			// as they are.
			int trackCount = owner.playlist.size();
			
			// The same cancellation check as the first loop lets this pass stop early too.
			for (int i = 0; i < trackCount && !isCancelled(); ++i) {
				AudioItem item = owner.playlist.getItem(i);
				if (item == null) continue;
				
				String trackKey = item.getUri();
				
				if (owner.audioCacheService.hasItem(trackKey)) {
					CacheItem cacheItem = owner.audioCacheService.getItem(trackKey);
					
					if (cacheItem.isCached() && (!available || !owner.isCached(trackKey))) {
						owner.audioCacheService.setItemComplete(trackKey, false);
						changed = true;
					}
				}
			}
		}
		
		// The primitive is boxed into the Boolean that onPostExecute receives.
		return changed;
	}
	
	@Override
	protected void onPostExecute(Boolean changed) {
		// onPostExecute runs on the UI thread, so the adapter is refreshed here and not in
		// doInBackground.
		if (!isCancelled() && changed) {
			// The cast requires the list adapter to be a BaseAdapter or a subclass.
			BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
