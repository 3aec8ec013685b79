/*
 * Runs on an AsyncTask worker thread over the activity's playlist, cacheService and audioService
 * fields and changes cache entries through cacheService. Afterwards, on the UI thread, it tells
 * the list adapter to redraw if anything changed. The activity field is assigned from outside
 * after construction and read at once in doInBackground, so it has to be set before execute. Each
 * pass clears the complete flag of entries whose files are gone, starts queued downloads when a
 * download is possible, stops stale playing or streaming marks, and copies the player state onto
 * the current item.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Syncs the cache state of each playlist item with storage and playback; true when the list needs a redraw.
final class PlaybackCacheRefreshTask extends AsyncTask
{
    /**
     * Set by the creator before execute; doInBackground and onPostExecute both read the activity
     * through it.
     */
    Audio28287 activity;
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        boolean changed = false;
        // With no playlist or no cache service there is nothing to sync, so false is returned and
        // no redraw happens.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
        // Storage and download conditions are sampled once per pass, so every item is judged
        // against the same values.
        final boolean storageAvailable = NetworkState.isStorageAvailable();
        final boolean connected = NetworkState.canDownload();
        if (this.activity.audioService != null) {
            // When the service plays another playlist, the comparison item is AudioItem.empty(),
            // and no item gets its state from the player because the later state copy also
            // requires samePlaylist.
            final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            AudioItem currentItem;
            if (samePlaylist) {
                currentItem = this.activity.audioService.getCurrentItem();
            }
            else {
                currentItem = AudioItem.empty();
            }
            final int count = this.activity.playlist.size();
            // isCancelled is checked before each item so a cancelled pass stops early; null items
            // are skipped.
            for (int i = 0; i < count && !this.isCancelled(); ++i) {
                final AudioItem item = this.activity.playlist.getItem(i);
                if (item != null) {
                    final String url = item.getUri();
                    final boolean isCurrent = item.isSameAs(currentItem);
                    if (this.activity.cacheService.hasItem(url)) {
                        final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                        // A complete entry is marked incomplete when storage is unavailable or
                        // when isTrackCached no longer reports this url.
                        if (cacheItem.isCached() && (!storageAvailable || !this.activity.isTrackCached(url))) {
                            this.activity.cacheService.setItemComplete(url, false);
                            changed = true;
                        }
                        final CacheState state = cacheItem.getState();
                        // Starting a queued download does not set changed. Example: a QUEUED entry
                        // while downloads are not possible falls to the else-if, which matches
                        // only PLAYING or STREAMING, so it stays queued.
                        if (connected && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                this.activity.cacheService.startDownload(item.getUri(), false, false);
                            }
                        }
                        else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            this.activity.cacheService.setStatus(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // This runs even when the cache has no entry for the url. Playing sets
                    // STREAMING or PLAYING depending on isStreaming, and paused sets PAUSED; any
                    // other player state leaves the entry alone. Each set marks changed, so a
                    // playing or paused current item makes every pass request a redraw.
                    if (samePlaylist && isCurrent) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setStatus(url, CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                this.activity.cacheService.setStatus(url, CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setStatus(url, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        }
        else {
            // Without an audio service only the missing-file check runs, and play states are left
            // untouched.
            final int count = this.activity.playlist.size();
            for (int j = 0; j < count && !this.isCancelled(); ++j) {
                final AudioItem item = this.activity.playlist.getItem(j);
                if (item != null) {
                    final String url = item.getUri();
                    if (this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).isCached() && (!storageAvailable || !this.activity.isTrackCached(url))) {
                        this.activity.cacheService.setItemComplete(url, false);
                        changed = true;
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
    protected final void onPostExecute(final Object o) {
        final Boolean changed = (Boolean)o;
        // Runs on the UI thread; a cancelled task or an unchanged pass causes no redraw, and a
        // null adapter is skipped.
        if (!this.isCancelled() && changed) {
            final BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
