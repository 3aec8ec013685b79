/*
 * Runs in the background over the activity's playlist and brings cache entries in line with
 * storage and the player. It clears the cached flag on entries that can no longer be used, starts
 * queued downloads, and sets each entry's status from the service's current item. doInBackground
 * returns whether any entry changed, and onPostExecute refreshes the list adapter only in that
 * case. Both methods read the activity field, so it must be set before execute().
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{

	CacheRefreshTask()
	{
	}
	
	@Override
	protected final Object doInBackground(Object aobj[]) {
		// Becomes true once any flag or status is written, and is returned as the task result.
		boolean changed;
		if(activity.playlist != null && activity.cacheService != null) {
			// Storage and download state are read once per pass, so a change during the pass is
			// only seen on the next run.
			boolean storageAvailable = NetworkState.isStorageAvailable();
			boolean canDownload = NetworkState.canDownload();
			if(activity.audioService != null) {
				// Statuses follow the player only when the activity's playlist is the one the
				// service plays; otherwise the items are compared against AudioItem.empty().
				boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem;
				if(isServicePlaylist)
					currentItem = activity.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();
				int j = activity.playlist.size();
				changed = false;
				// isCancelled is checked before each item, so cancel(true) stops the pass between
				// items, and items already updated stay updated.
				for(int k = 0; k < j && !isCancelled(); k++) {
					AudioItem audioitem1 = activity.playlist.getItem(k);
					if(audioitem1 != null) {
						String s = audioitem1.getUri();
						boolean isCurrentItem = audioitem1.isSameAs(currentItem);
						if(activity.cacheService.hasItem(s)) {
							CacheItem cacheitem = activity.cacheService.getItem(s);
							// a cached entry that can no longer be used loses its cached flag
							if(cacheitem.isCached() && !(storageAvailable && activity.isCached(s))) {
								activity.cacheService.setItemComplete(s, false);
								changed = true;
							}
							CacheState cachestate = cacheitem.getState();
							// A queued entry starts downloading only if it is downloadable and not
							// a live stream; the start itself leaves changed as it is.
							if(canDownload && cachestate == CacheState.QUEUED) {
								if(audioitem1.isDownloadable() && !audioitem1.getSource().isLiveStream())
									activity.cacheService.startDownload(audioitem1.getUri(), false, false);
							} else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(s, CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's status is rewritten on every pass, so changed is true
						// whenever the service is playing or paused, even when nothing differs.
						if(isServicePlaylist && isCurrentItem) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(s, CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(s, CacheState.PLAYING);
									changed = true;
								}
							} else if(activity.audioService.isPaused()) {
								activity.cacheService.setStatus(s, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}

			} else {
				// Without the player service, only stale cached flags are cleared and statuses
				// stay untouched.
				int l = activity.playlist.size();
				changed = false;
				for(int i1 = 0; i1 < l && !isCancelled(); i1++) {
					AudioItem audioitem2 = activity.playlist.getItem(i1);
					if(audioitem2 != null) {
						String s1 = audioitem2.getUri();
						if(activity.cacheService.hasItem(s1) && activity.cacheService.getItem(s1).isCached()
								&& !(storageAvailable && activity.isCached(s1))) {
							activity.cacheService.setItemComplete(s1, false);
							changed = true;
						}
					}
				}
			}
		} else
		{
			if(activity.playlist != null) {
				AudioCacheService audiocacheservice = activity.cacheService;
			}
			changed = false;
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {

	}

	@Override
	protected final void onPostExecute(Object obj) {
		Boolean changed;
		changed = (Boolean)obj;
		// The adapter is refreshed only if the task was not cancelled and something changed; a
		// null adapter is skipped.
		if(!isCancelled() && changed.booleanValue()) {
			BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
			if(baseadapter != null)
				baseadapter.notifyDataSetChanged();
		}

	}

	/**
	 * Not set by the constructor; the creator assigns it before execution.
	 */
	Audio25655 activity;

}
