package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{

	CacheRefreshTask()
	{
	}
	
	/**
	 * Reconciles each playlist item's cache entry with network and player state. Returns true only
	 * if some entry changed, so the list is redrawn only then.
	 */
	@Override
	protected final Object doInBackground(Object aobj[]) {
		boolean flag1;
		if(activity.playlist != null && activity.cacheService != null) {
			boolean flag = NetworkState.isStorageAvailable();
			boolean flag2 = NetworkState.canDownload();
			if(activity.audioService != null) {
				boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem audioitem;
				// Items are matched against the playing item only when the service holds this same
				// playlist. Otherwise the empty item matches none.
				if(flag3)
					audioitem = activity.audioService.getCurrentItem();
				else
					audioitem = AudioItem.empty();
				int j = activity.playlist.size();
				flag1 = false;
				// isCancelled is checked per item so a cancelled refresh stops early. Entries
				// already changed stay changed.
				for(int k = 0; k < j && !isCancelled(); k++) {
					AudioItem audioitem1 = activity.playlist.getItem(k);
					if(audioitem1 != null) {
						String s = audioitem1.getUri();
						boolean flag5 = audioitem1.isSameAs(audioitem);
						if(activity.cacheService.hasItem(s)) {
							CacheItem cacheitem = activity.cacheService.getItem(s);
							// a cached entry that can no longer be used loses its cached flag
							if(cacheitem.isCached() && !(flag && activity.isCached(s))) {
								activity.cacheService.setItemComplete(s, false);
								flag1 = true;
							}
							CacheState cachestate = cacheitem.getState();
							// Queued entries go to the download queue only when downloads are
							// allowed and the file is not local.
							if(flag2 && cachestate == CacheState.QUEUED) {
								if(audioitem1.isDownloadable() && !audioitem1.getSource().isLiveStream())
									activity.cacheService.startDownload(audioitem1.getUri(), false, false);
							} else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag3 || !flag5)) {
								activity.cacheService.setStatus(s, CacheState.STOPPED);
								flag1 = true;
							}
						}
						// Runs after the checks above so the current item ends with the player's
						// live state. If the player is neither playing nor paused, the item's
						// state is left as is.
						if(flag3 && flag5) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(s, CacheState.STREAMING);
									flag1 = true;
								} else {
									activity.cacheService.setStatus(s, CacheState.PLAYING);
									flag1 = true;
								}
							} else if(activity.audioService.isPaused()) {
								activity.cacheService.setStatus(s, CacheState.PAUSED);
								flag1 = true;
							}
						}
					}
				}

			} else {
				// Without the player only cached flags are checked. Play states are left
				// untouched.
				int l = activity.playlist.size();
				flag1 = false;
				for(int i1 = 0; i1 < l && !isCancelled(); i1++) {
					AudioItem audioitem2 = activity.playlist.getItem(i1);
					if(audioitem2 != null) {
						String s1 = audioitem2.getUri();
						if(activity.cacheService.hasItem(s1) && activity.cacheService.getItem(s1).isCached()
								&& !(flag && activity.isCached(s1))) {
							activity.cacheService.setItemComplete(s1, false);
							flag1 = true;
						}
					}
				}
			}
		} else
		{
			if(activity.playlist != null) {
				AudioCacheService audiocacheservice = activity.cacheService;
			}
			flag1 = false;
		}
		return new Boolean(flag1);
	}

	@Override
	protected final void onCancelled() {

	}

	@Override
	protected final void onPostExecute(Object obj) {
		Boolean boolean1;
		boolean1 = (Boolean)obj;
		// Skips the adapter refresh after cancellation or when nothing changed.
		if(!isCancelled() && boolean1.booleanValue()) {
			BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
			if(baseadapter != null)
				baseadapter.notifyDataSetChanged();
		}

	}

	Audio25655 activity;

}
