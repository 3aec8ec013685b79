/*
 * Brings every cache entry of the owner's playlist in line with the disk and with playback, on a
 * background thread. For each item it marks a complete entry incomplete once storage is
 * unavailable or the file is gone. It also starts queued downloads, stops play states left on
 * tracks that are no longer current, and gives the current track its play or pause state. All
 * state lives in owner's fields: playlist, audioCacheService and audioService are read in
 * doInBackground, and the list adapter is used in onPostExecute on the UI thread. AsyncTask's own
 * cancel(boolean) satisfies PlaylistLoadTask, so a screen can stop the pass.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings the cache entries of the playlist in line with the files on disk
 * and with playback. It returns whether anything changed, so the list is redrawn only then.
 */
final class PlaylistCacheRefreshTask
    extends AsyncTask<Void, Void, Boolean>
    implements PlaylistLoadTask
{
    /**
     * Must be set before execute, because doInBackground reads it without a null check.
     */
    Audio26909 owner;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
        // Without a playlist or cache service there is nothing to sync, and false skips the
        // redraw.
        if(owner.playlist == null || owner.audioCacheService == null)
            return Boolean.FALSE;
        // Storage and network are checked once before the loop, so every item in a pass is judged
        // by the same conditions.
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.canDownload();
        boolean changed = false;
        // Play states apply only when the service holds this playlist; otherwise the empty item
        // matches no entry.
        boolean samePlaylist = owner.audioService != null && owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
        AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
        int count = owner.playlist.size();
        // Cancelling stops the scan between items. Changes already made stay.
        for(int index = 0; index < count && !isCancelled(); index++)
        {
            AudioItem item = owner.playlist.getItem(index);
            // Null items are skipped and their index is never touched.
            if(item == null)
                continue;
            String key = item.getUri();
            // isCurrent is false for every item when the service plays another playlist, because
            // currentItem is then the empty item.
            boolean isCurrent = item.isSameAs(currentItem);
            if(owner.audioCacheService.hasItem(key))
            {
                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                // A complete entry stays complete only while storage is available and its file is still there.
                if(cacheItem.isCached() && !(storageAvailable && owner.isTrackCached(key)))
                {
                    owner.audioCacheService.setItemComplete(key, false);
                    changed = true;
                }
                // Without a bound audio service, only the completeness check applies, and no
                // download or play state is touched.
                if(owner.audioService != null)
                {
                    CacheState state = cacheItem.getState();
                    // Queued entries start caching only when downloads are allowed and the item is
                    // downloadable and not a live stream.
                    if(canDownload && state == CacheState.QUEUED)
                    {
                        if(item.isDownloadable() && !item.getSource().isLiveStream())
                            owner.audioCacheService.startDownload(key, false, false);
                    } else
                    if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                    {
                        owner.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                    }
                }
            }
            // The service's current track gets its play state whether or not it has an entry.
            if(samePlaylist && isCurrent)
            {
                // A current track that is neither playing nor paused keeps whatever status it had.
                if(owner.audioService.isPlaying())
                {
                    owner.audioCacheService.setStatus(key, owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else
                if(owner.audioService.isPaused())
                {
                    owner.audioCacheService.setStatus(key, CacheState.PAUSED);
                    changed = true;
                }
            }
        }
        // True if any status or completeness was rewritten, even if the pass was cancelled
        // partway.
        return Boolean.valueOf(changed);
    }

    /**
     * Redraws only if the pass changed something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
        // changed is never null, because doInBackground returns only Boolean.FALSE or
        // Boolean.valueOf.
        if(!isCancelled() && changed.booleanValue())
        {
            // The cast needs the list adapter to be a BaseAdapter; a null adapter just skips the
            // redraw.
            BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
