/*
 * Reconciles each playlist entry's cache record with storage and player state on a background
 * thread, then refreshes the list if anything changed. doInBackground returns false at once when
 * the playlist or cache service is absent; otherwise it walks the playlist, resetting complete
 * flags that storage no longer backs, starting queued downloads and marking the current item's
 * play state. onPostExecute receives that Boolean and calls notifyDataSetChanged on the owner's
 * list adapter.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio25663CacheRefreshTask
    extends AsyncTask {
    /**
     * The constructor leaves this null, so the caller must assign it before execute;
     * doInBackground dereferences it first thing.
     */
    Audio25663 owner;

    Audio25663CacheRefreshTask() {
    }

    protected final Object doInBackground(Object params[]) {
        if (owner.playlist == null || owner.audioCacheService == null)
            return Boolean.valueOf(false);
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.canDownload();
        boolean changed = false;
        if (owner.audioService != null) {
            // The current item counts only when the service plays this same playlist; otherwise
            // the comparison item is AudioItem.empty().
            boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
            AudioItem currentItem;
            int count;
            int index;
            if (samePlaylist)
                currentItem = owner.audioService.getCurrentItem();
            else
                currentItem = AudioItem.empty();
            count = owner.playlist.size();
            index = 0;
            for (; index < count && !isCancelled(); index++) {
                AudioItem item = owner.playlist.getItem(index);
                if (item == null)
                    continue;
                String key = item.getUri();
                boolean isCurrent = item.isSameAs(currentItem);
                if (owner.audioCacheService.hasItem(key)) {
                    CacheItem cacheItem = owner.audioCacheService.getItem(key);
                    // A complete entry stays complete only while storage is available and isCached agrees.
                    // Offline, every complete entry is reset.
                    if (cacheItem.isCached()) {
                        boolean keep = false;
                        if (storageAvailable) {
                            boolean kept = owner.isCached(key);
                            keep = false;
                            if (kept)
                                keep = true;
                        }
                        if (!keep) {
                            owner.audioCacheService.setItemComplete(key, false);
                            changed = true;
                        }
                    }
                    CacheState cachestate = cacheItem.getState();
                    // A download starts only for a QUEUED entry whose item is downloadable and not
                    // a live stream, and only while canDownload is true.
                    if (canDownload && cachestate == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getSource().isLiveStream())
                            owner.audioCacheService.startDownload(item.getUri(), false, false);
                    } else
                    if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        owner.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                    }
                }
                // This runs whether or not the cache already held the key. Playing takes
                // precedence over paused, and a current item that is neither keeps its earlier
                // status.
                if (samePlaylist && isCurrent)
                    if (owner.audioService.isPlaying()) {
                        if (owner.audioService.isStreaming()) {
                            owner.audioCacheService.setStatus(key, CacheState.STREAMING);
                            changed = true;
                        } else {
                            owner.audioCacheService.setStatus(key, CacheState.PLAYING);
                            changed = true;
                        }
                    } else
                    if (owner.audioService.isPaused()) {
                        owner.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                    }
            }
        } else {
            int count = owner.playlist.size();
            for (int index = 0; index < count && !isCancelled(); index++) {
                AudioItem item = owner.playlist.getItem(index);
                if (item != null) {
                    String key = item.getUri();
                    if (owner.audioCacheService.hasItem(key)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(key);
                        // The same rule as the branch above, in one condition: storageAvailable
                        // false resets the entry without calling isCached.
                        if (cacheItem.isCached() && !(storageAvailable && owner.isCached(key))) {
                            owner.audioCacheService.setItemComplete(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean changed = (Boolean)obj;
        // A cancelled task skips the refresh even after changing entries.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)owner.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
