/*
 * Brings the audio cache service's records in line with the screen's playlist on a background
 * thread and returns whether any record was modified. Known items lose their cached flag when
 * storage is unavailable or isTrackCached says the file is gone. Queued downloadable, non-live
 * items start downloading if NetworkState allows. Stale playing or streaming marks are set to
 * stopped. With a playback service present, the current item is marked streaming, playing or
 * paused, and the list adapter is notified on the UI thread only when something changed.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask2 extends AsyncTask {
	Audio25672 audio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		if (audio.playlist != null && audio.audioCacheService != null) {
			boolean storageAvailable = NetworkState.isStorageAvailable();
			boolean canDownload = NetworkState.canDownload();
			// A null playback service skips all status work; only the cached-flag check in the
			// second loop runs.
			if (audio.audioService != null) {
				boolean playingFromPlaylist = audio.playlist
						.isSamePlaylist(audio.audioService.getPlaylist());
				// Only when the service plays this playlist is its current item used; otherwise
				// every entry is compared with AudioItem.empty().
				AudioItem currentItem = (playingFromPlaylist ? audio.audioService
						.getCurrentItem() : AudioItem.empty());
				int count = audio.playlist.size();
				// Checking isCancelled per item lets a cancelled task stop before touching the
				// next entry.
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);
					if (item != null) {
						String itemId = item.getUri();
						boolean isCurrent = item.isSameAs(currentItem);
						if (audio.audioCacheService.hasItem(itemId)) {
							CacheItem cacheItem = audio.audioCacheService
									.getItem(itemId);
							// A cached flag survives only while storage is available and the item
							// is still cached; otherwise it is cleared.
							if (cacheItem.isCached()) {
								boolean keepItem = (storageAvailable && audio
										.isTrackCached(itemId));
								if (!keepItem) {
									audio.audioCacheService.setItemComplete(itemId, false);
									changed = true;
								}
							}
							CacheState state = cacheItem.getState();
							// With downloads disallowed, a queued item reaches the else-if, which
							// ignores queued states, so it keeps waiting.
							if (canDownload
									&& (state == CacheState.QUEUED)) {
								// Non-downloadable items and live streams are never downloaded
								// here, even when queued.
								if (item.isDownloadable() && !item.getSource().isLiveStream()) {
									audio.audioCacheService.startDownload(item.getUri(), false,
											false);
								}
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
									&& (!playingFromPlaylist || !isCurrent)) {
								// Any item still marked playing or streaming that is not the
								// current item of this same playlist is set to stopped.
								audio.audioCacheService.setStatus(itemId,
										CacheState.STOPPED);
								changed = true;
							}
						}
						// Placed outside hasItem, so the current item receives a status even
						// without a prior cache record. Neither playing nor paused leaves the
						// earlier status in place.
						if (playingFromPlaylist && isCurrent) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(itemId,
											CacheState.STREAMING);
									changed = true;
								} else {
									audio.audioCacheService.setStatus(itemId,
											CacheState.PLAYING);
									changed = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(itemId,
										CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Only stale cached flags are handled here, since without a playback service there
				// is no current item.
				int count = audio.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);
					if (item != null) {
						String itemId = item.getUri();
						if (audio.audioCacheService.hasItem(itemId)) {
							CacheItem cacheItem = audio.audioCacheService
									.getItem(itemId);
							if (cacheItem.isCached()
									&& !(storageAvailable && audio.isTrackCached(itemId))) {
								audio.audioCacheService.setItemComplete(itemId, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// Unboxing is safe because doInBackground returns a Boolean on every path.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
