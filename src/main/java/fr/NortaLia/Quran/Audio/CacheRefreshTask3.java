package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles the cache flags and play states of playlist items off the UI thread. audio must be
 * set before execute().
 */
final class CacheRefreshTask3 extends AsyncTask {
	Audio25673 audio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		if (audio.playlist != null && audio.cacheService != null) {
			boolean isWifi = NetworkState.isWifi();
			boolean streamOverMobile = NetworkState.isMobileStreamingAllowed();
			if (audio.audioService != null) {
				boolean playingFromPlaylist = audio.playlist
						.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem = (playingFromPlaylist ? audio.audioService
						.getCurrentItem() : AudioItem.empty());
				int count = audio.playlist.size();
				// Checked per item so a cancel stops the scan early.
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = audio.playlist.get(i);
					if (item != null) {
						String itemId = item.getId();
						boolean isCurrent = item.isSameAs(currentItem);
						if (audio.cacheService.contains(itemId)) {
							CacheItem cacheItem = audio.cacheService
									.get(itemId);
							// A cached flag survives only on Wi-Fi for a kept item; on mobile
							// every cached flag is cleared.
							if (cacheItem.isCached()) {
								boolean keepItem = (isWifi && audio
										.isItemKept(itemId));
								if (!keepItem) {
									audio.cacheService.setCached(itemId, false);
									changed = true;
								}
							}
							CacheState state = cacheItem.getState();
							// When mobile streaming is allowed, queued remote items that are not
							// from a local source are taken off the queue.
							if (streamOverMobile
									&& (state == CacheState.QUEUED)) {
								if (item.isRemote() && !item.getSource().isLocal()) {
									audio.cacheService.setQueued(item.getId(), false,
											false);
								}
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
									&& (!playingFromPlaylist || !isCurrent)) {
								// Only the current item of the playing playlist may stay PLAYING
								// or STREAMING.
								audio.cacheService.setState(itemId,
										CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's state is rewritten from the service on each pass,
						// after any STOPPED reset above.
						if (playingFromPlaylist && isCurrent) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setState(itemId,
											CacheState.STREAMING);
									changed = true;
								} else {
									audio.cacheService.setState(itemId,
											CacheState.PLAYING);
									changed = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setState(itemId,
										CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without the audio service, only cached flags are reconciled and play states are
				// left as they are.
				int count = audio.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = audio.playlist.get(i);
					if (item != null) {
						String itemId = item.getId();
						if (audio.cacheService.contains(itemId)) {
							CacheItem cacheItem = audio.cacheService
									.get(itemId);
							if (cacheItem.isCached()
									&& !(isWifi && audio.isItemKept(itemId))) {
								audio.cacheService.setCached(itemId, false);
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
		// A cancelled or unchanged pass skips the list redraw.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
