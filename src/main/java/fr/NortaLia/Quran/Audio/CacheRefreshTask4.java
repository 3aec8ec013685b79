/*
 * Background task that lines up the cache service's per-item state with storage and the player.
 * doInBackground walks the screen's playlist. Entries marked cached are unmarked when storage or
 * isCached rejects them, and queued entries start downloading when allowed. With a player present,
 * the current item gets PLAYING, STREAMING or PAUSED. The Boolean result says whether anything
 * changed, and onPostExecute then redraws the list on the UI thread.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask4 extends AsyncTask
{

    /**
     * Must be assigned before execute, because doInBackground dereferences it with no null check.
     */
    Audio25676 audio;

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        // With no playlist or no cache service there is nothing to reconcile, and the result is
        // false.
        if (audio.playlist != null && audio.audioCacheService != null)
        {
            // Both flags are read once per run, so a storage or network change during the scan
            // only shows up on a later run.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean canDownload = NetworkState.canDownload();
            if (audio.audioService != null)
            {
                boolean isServicePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // When the playlists differ, !isServicePlaylist alone stops every PLAYING or STREAMING entry,
                // whatever isSameItem returns.
                AudioItem currentItem = isServicePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                // The size is read once, so items appended during the scan are not visited.
                int i = audio.playlist.size();
                changed = false;
                // isCancelled is checked per item so a cancel ends the scan early. changed then
                // reflects only the items visited.
                for (int j = 0; j < i && !isCancelled(); j++)
                {
                    AudioItem item = audio.playlist.getItem(j);
                    if (item != null)
                    {
                        String uri = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audio.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                            // A cached entry stays marked only when reading is allowed and
                            // isCached accepts the URL; otherwise it is unmarked.
                            if (cacheItem.isCached() && !(storageAvailable && audio.isCached(uri)))
                            {
                                audio.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Example: a QUEUED, downloadable, non-live item starts downloading
                            // when canDownload is true. With canDownload false it falls to the
                            // else-if, which does nothing because QUEUED is neither PLAYING nor
                            // STREAMING.
                            if (canDownload && cacheState == CacheState.QUEUED)
                            {
                                // Live-stream sources are skipped even when the item reports
                                // itself as downloadable.
                                if (item.isDownloadable() && !item.getSource().isLiveStream())
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                            else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isServicePlaylist || !isCurrent))
                            {
                                audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This block runs whether or not hasItem accepted the URI. A player that
                        // is neither playing nor paused leaves the current item's status
                        // untouched.
                        if (isServicePlaylist && isCurrent)
                        {
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a player only the cached-marker check applies, so no download starts and
                // no status changes.
                int i = audio.playlist.size();
                changed = false;
                for (int j = 0; j < i && !isCancelled(); j++)
                {
                    AudioItem item = audio.playlist.getItem(j);
                    if (item != null)
                    {
                        String uri = item.getUri();
                        if (audio.audioCacheService.hasItem(uri) && audio.audioCacheService.getItem(uri).isCached()
                                && !(storageAvailable && audio.isCached(uri)))
                        {
                            audio.audioCacheService.setItemComplete(uri, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        else
        {
            changed = false;
        }
        // Boxed so the raw AsyncTask result can carry the flag to onPostExecute.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // The adapter is told to redraw only when the scan reported at least one change.
        if (!isCancelled() && boolean1.booleanValue())
        {
            // The cast expects the list adapter to extend BaseAdapter.
            BaseAdapter baseadapter = (BaseAdapter)audio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
