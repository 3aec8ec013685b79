/*
 * Runs a background pass over the activity's playlist that brings cache-service records in line
 * with storage and playback. It clears the complete flag of items whose files are gone and starts
 * queued downloads when allowed. When the playback service is present, it also marks the current
 * track PLAYING, STREAMING or PAUSED and moves other playing or streaming entries to STOPPED. The
 * boolean result says whether anything changed, and onPostExecute uses it to redraw the list on
 * the UI thread.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask
{
	/**
	 * No constructor sets this, so it must be assigned before execute; doInBackground dereferences
	 * it at once.
	 */
	Audio25671 audio;

	@Override
	protected final Object doInBackground(Object params[])
	{
		// Without both a playlist and a cache service there is nothing to reconcile, so the result
		// is false and no redraw follows.
		if(audio.playlist == null || audio.audioCacheService == null)
		{
			if(audio.playlist != null)
			{
				AudioCacheService cacheS = audio.audioCacheService;
			}

			return new Boolean(false);
		}

		// Storage and download availability are sampled once per run, not per item.
		boolean changed = false, storageAvailable = NetworkState.isStorageAvailable(), canDownload = NetworkState.canDownload();
		if(audio.audioService != null)
		{
			// The current-track updates below apply only when the service is playing this same
			// playlist.
			boolean servicePlaylistInAdapter = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
			AudioItem currentTrack = servicePlaylistInAdapter ? audio.audioService.getCurrentItem() : AudioItem.empty();
			
			int size = audio.playlist.size();
			String uri;
			
			// Cancellation is checked before each item, so a cancel stops the pass between items.
			for(int i = 0; i < size && !isCancelled(); i++)
			{
				AudioItem item = audio.playlist.getItem(i);
				
				if(item != null)
				{
					uri = item.getUri();
					boolean currentTrackFlag = item.isSameAs(currentTrack);
					
					if(audio.audioCacheService.hasItem(uri))
					{
						CacheItem citem = audio.audioCacheService.getItem(uri);
						
						// A record marked cached is demoted when storage is unavailable or the
						// activity no longer finds the file.
						if(citem.isCached() && !(storageAvailable && audio.isCached(uri)))
						{
							audio.audioCacheService.setItemComplete(uri, false);
							changed = true;
						}
						
						CacheState state = citem.getState();
						
						// While downloads are possible, a queued item's download is started only when it is
						// downloadable and not a live stream.
						if(canDownload && state == CacheState.QUEUED)
						{
							if(item.isDownloadable() && !item.getSource().isLiveStream())
							{
								audio.audioCacheService.startDownload(item.getUri(), false, false);
							}
						}
						else
						{
							// This branch also runs when downloads are possible but the state is
							// not QUEUED.
							if((state == CacheState.PLAYING || state == CacheState.STREAMING) 
									&& !(servicePlaylistInAdapter && currentTrackFlag))
							{
								audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					
					// If the service is neither playing nor paused, the current track's record is
					// left as it is.
					if(servicePlaylistInAdapter && currentTrackFlag)
					{
						if(audio.audioService.isPlaying())
						{
							if(audio.audioService.isStreaming())
							{
								audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
							}
							else
							{
								audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
							}
							
							changed = true;
						}
						else
						{
							if(audio.audioService.isPaused())
							{
								audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
		}
		else
		{
			// With no playback service, only the stale-cache check runs.
			int size = audio.playlist.size();
			
			for(int i = 0; i < size && !isCancelled(); i++)
			{
				AudioItem item = audio.playlist.getItem(i);
				
				if(item != null)
				{
					String uri = item.getUri();
					
					if(audio.audioCacheService.hasItem(uri))
					{
						CacheItem citem = audio.audioCacheService.getItem(uri);
						
						if(citem.isCached() && !(storageAvailable && audio.isCached(uri)))
						{
							audio.audioCacheService.setItemComplete(uri, false);
							changed = true;
						}
					}
				}
			}
		}
		
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		Boolean changed = (Boolean)obj;
		// A false result or a cancelled task leaves the list untouched.
		if(!isCancelled() && changed.booleanValue())
		{
			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
}
