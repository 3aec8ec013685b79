/*
 * Runs off the main thread to bring the cache entry of every playlist track in line with storage,
 * the network and the player. It redraws the list on the main thread only if something changed.
 * doInBackground reads the owner's playlist, cache service and playback service, and takes the
 * storage and download checks once. For each track it clears a complete flag whose file is gone,
 * starts queued downloads and stops outdated play states. It then sets the current track's status
 * from the player.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings the cache entries of the playlist's tracks in line with storage,
 * download permission and the player. It returns whether anything changed, so the list is redrawn
 * only then.
 */
final class BackgroundLoadTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Must be set before execute, because doInBackground reads it without a null check.
     */
    Audio25664 owner;

    @Override
    protected Boolean doInBackground(Object... params) {
        // Without a playlist or cache service there is nothing to sync.
        if (owner.playlist == null || owner.audioCacheService == null)
            return Boolean.FALSE;
        // Read once before the loop, so every item of one pass is judged against the same storage
        // and network state.
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.canDownload();
        boolean changed = false;
        boolean samePlaylist = owner.audioService != null
                && owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
        // When the service plays another playlist, items are compared against AudioItem.empty().
        AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
        int count = owner.playlist.size();
        // Cancelling stops the scan between items. Changes already made stay.
        for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = owner.playlist.getItem(index);
            if (item == null)
                continue;
            String key = item.getUri();
            boolean isCurrent = item.isSameAs(currentItem);
            if (owner.audioCacheService.hasItem(key)) {
                // getItem is read once, so both checks below look at the same immutable item even
                // if the service replaces it meanwhile.
                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                // A complete entry stays complete only while storage is available and its file
                // is still there.
                if (cacheItem.isCached() && !(storageAvailable && Audio25664.isCached(owner, key))) {
                    owner.audioCacheService.setItemComplete(key, false);
                    changed = true;
                }
                // Play states are only corrected while the playback service is bound.
                if (owner.audioService != null) {
                    CacheState state = cacheItem.getState();
                    if (canDownload && state == CacheState.QUEUED) {
                        // Live streams and non-downloadable tracks stay QUEUED, and starting a
                        // download does not set changed.
                        if (item.isDownloadable() && !item.getSource().isLiveStream())
                            owner.audioCacheService.startDownload(key, false, false);
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                            && !(samePlaylist && isCurrent)) {
                        owner.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                    }
                }
            }
            // The current item's status follows the player: streaming, playing or paused.
            if (samePlaylist && isCurrent) {
                if (owner.audioService.isPlaying()) {
                    owner.audioCacheService.setStatus(key,
                            owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else if (owner.audioService.isPaused()) {
                    owner.audioCacheService.setStatus(key, CacheState.PAUSED);
                    changed = true;
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    /**
     * Redraws only if the pass changed something and was not cancelled.
     */
    @Override
    protected void onPostExecute(Boolean changed) {
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
