/*
 * Walks the Audio26905 playlist on a background thread and brings the cache service's per-item
 * flags in line with storage and with the player. Entries marked cached are checked against
 * storage again, and are marked incomplete when their file is gone or storage is unavailable. When
 * a playback service is bound, it also starts queued downloads, resets stale playing marks on
 * other items and marks the current item from the live player state. The pass returns whether it
 * changed anything, and onPostExecute redraws the list only in that case.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask5 extends AsyncTask
{

    /**
     * Must be assigned before execute, because doInBackground and onPostExecute read it without a
     * null check.
     */
    Audio26905 activity;

    CacheRefreshTask5()
    {
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        // Without a playlist or a cache service there is nothing to reconcile, so the result is
        // false.
        if(activity.mPlaylist == null || activity.mAudioCacheService == null)
        {
            changed = false;
        } else
        {
            // Both conditions are read once, so the whole pass uses one snapshot even if they
            // change mid-loop.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean autoDownload = NetworkState.canDownload();
            if(activity.mAudioService != null)
            {
                boolean isCurrentPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                // If the service plays a different playlist, AudioItem.empty() is used as the
                // current item, so no entry of this playlist matches it.
                AudioItem currentItem = isCurrentPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                int i = activity.mPlaylist.size();
                changed = false;
                int j = 0;
                // Cancellation is checked before each item and stops the pass early; changes
                // already made stay applied.
                while(j < i && !isCancelled()) 
                {
                    AudioItem item = activity.mPlaylist.getItem(j);
                    if(item != null)
                    {
                        String s = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if(activity.mAudioCacheService.hasItem(s))
                        {
                            CacheItem cacheitem = activity.mAudioCacheService.getItem(s);
                            if(cacheitem.isCached())
                            {
                                // With storage unavailable, stillCached stays false, so every
                                // cached entry loses its cached flag. With it available, only uncached
                                // ones do.
                                boolean stillCached = storageAvailable;
                                if(storageAvailable)
                                    stillCached = activity.isCached(s);
                                if(!stillCached)
                                {
                                    activity.mAudioCacheService.setItemComplete(s, false);
                                    changed = true;
                                }
                            }
                            CacheState state = cacheitem.getState();
                            // A queued item starts downloading only when downloading is allowed;
                            // live streams and non-downloadable items stay queued. Because of the
                            // else, a QUEUED item never reaches the stale-status check below.
                            if(autoDownload && state == CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.getSource().isLiveStream())
                                    activity.mAudioCacheService.startDownload(item.getUri(), false, false);
                            } else
                            if(state == CacheState.PLAYING || state == CacheState.STREAMING)
                                if(!isCurrentPlaylist || !isCurrentItem)
                                {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // current item of the playing playlist is reset. For example,
                                    // after moving from track 2 to track 3, track 2 is stopped
                                    // here and track 3 is marked below.
                                    activity.mAudioCacheService.setStatus(s, CacheState.STOPPED);
                                    changed = true;
                                }
                        }
                        // The current item takes STREAMING, PLAYING or PAUSED from the service.
                        // When it is neither playing nor paused, its status is left as it is.
                        // changed is set even if the status was already the same.
                        if(isCurrentPlaylist && isCurrentItem)
                            if(activity.mAudioService.isPlaying())
                            {
                                if(activity.mAudioService.isStreaming())
                                {
                                    activity.mAudioCacheService.setStatus(s, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.mAudioCacheService.setStatus(s, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.mAudioService.isPaused())
                            {
                                activity.mAudioCacheService.setStatus(s, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                    j++;
                }
            } else
            {
                // Without a playback service, only the cached flags are checked again; no status
                // or download changes happen.
                int k = activity.mPlaylist.size();
                changed = false;
                int l = 0;
                while(l < k) 
                {
                    if(isCancelled())
                        break;
                    AudioItem item = activity.mPlaylist.getItem(l);
                    if(item != null)
                    {
                        String s = item.getUri();
                        if(activity.mAudioCacheService.hasItem(s) && activity.mAudioCacheService.getItem(s).isCached())
                        {
                            boolean stillCached = storageAvailable;
                            if(storageAvailable)
                                stillCached = activity.isCached(s);
                            if(!stillCached)
                            {
                                activity.mAudioCacheService.setItemComplete(s, false);
                                changed = true;
                            }
                        }
                    }
                    l++;
                }
            }
        }
        // Boxed because the untyped AsyncTask passes its result as an Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // A cancelled task or an unchanged pass skips notifyDataSetChanged, which avoids a
        // needless redraw.
        if(!isCancelled() && result.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
