/*
 * Runs for Audio31341 the same pass as TrackInfoLoaderTask, using the owner's isTrackCached, but
 * as a raw AsyncTask. doInBackground returns a Boolean typed as Object and onPostExecute casts it
 * back, so the two methods must keep agreeing on that type.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Syncs the cache state of each playlist item with storage and playback; true when the list needs a redraw.
final class TrackLoadTask extends AsyncTask
{
    /**
     * Read without a null check in both callbacks, so it must be set before execute.
     */
    Audio31341 owner;
    
    /**
     * Runs off the UI thread and returns a Boolean telling onPostExecute whether any cache flag or
     * state was written.
     */
    @Override
    protected final Object doInBackground(final Object[] array) {
        boolean changed = false;
        // Without a playlist or cache service there is nothing to sync, so the result is false and
        // no redraw follows.
        if (this.owner.playlist == null || this.owner.audioCacheService == null) {
            return Boolean.valueOf(changed);
        }
        // Storage state and download permission are read once, and the whole pass uses these two
        // values.
        final boolean storageAvailable = NetworkState.isStorageAvailable();
        final boolean canDownload = NetworkState.canDownload();
        if (this.owner.audioService != null) {
            // The service's current item only counts when it plays this same playlist. Otherwise
            // every PLAYING or STREAMING mark below is reset, and no item gets a live state.
            final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
            AudioItem currentItem;
            if (samePlaylist) {
                currentItem = this.owner.audioService.getCurrentItem();
            }
            else {
                currentItem = AudioItem.empty();
            }
            final int count = this.owner.playlist.size();
            // The loop stops early on cancellation. Writes already made stay in the cache service.
            for (int i = 0; i < count && !this.isCancelled(); ++i) {
                final AudioItem item = this.owner.playlist.getItem(i);
                if (item != null) {
                    final String uri = item.getUri();
                    // Outside the service's playlist this compares against the empty item, and it
                    // is only used together with samePlaylist.
                    final boolean isCurrent = item.isSameAs(currentItem);
                    if (this.owner.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        // Only the cached flag is cleared here. This happens when storage is
                        // unavailable or the file is no longer in the cache.
                        if (cacheItem.isCached() && (!storageAvailable || !this.owner.isTrackCached(uri))) {
                            // Only the flag changes; the state below is still checked, so one item
                            // can get both a completeness write and a state write in the same
                            // pass.
                            this.owner.audioCacheService.setItemComplete(uri, false);
                            changed = true;
                        }
                        final CacheState state = cacheItem.getState();
                        // A QUEUED item has its download requested again only when downloads are
                        // allowed, and only for a downloadable track that is not a live stream.
                        if (canDownload && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                // A QUEUED item that is a live stream or not downloadable stays
                                // queued with no request.
                                this.owner.audioCacheService.startDownload(uri, false, false);
                            }
                        }
                        else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            // Example: the service moved from item 2 to item 5 of this list, so
                            // item 2, still PLAYING, becomes STOPPED here and item 5 gets PLAYING,
                            // STREAMING or PAUSED below.
                            this.owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's state follows the service on every pass.
                    if (samePlaylist && isCurrent) {
                        if (this.owner.audioService.isPlaying()) {
                            if (this.owner.audioService.isStreaming()) {
                                this.owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
                            }
                            else {
                                this.owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
                            }
                            // Set even when the state was already the same, so a playing item
                            // makes every pass end in a redraw.
                            changed = true;
                        }
                        else if (this.owner.audioService.isPaused()) {
                            this.owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        }
        else {
            // Without an audio service, playback states are left alone and only cached flags are
            // checked.
            final int count = this.owner.playlist.size();
            for (int j = 0; j < count && !this.isCancelled(); ++j) {
                final AudioItem item = this.owner.playlist.getItem(j);
                if (item != null) {
                    final String uri = item.getUri();
                    // Through the short-circuit of &&, getItem is called only after hasItem is
                    // true.
                    if (this.owner.audioCacheService.hasItem(uri) && this.owner.audioCacheService.getItem(uri).isCached()
                            && (!storageAvailable || !this.owner.isTrackCached(uri))) {
                        this.owner.audioCacheService.setItemComplete(uri, false);
                        changed = true;
                    }
                }
            }
        }
        return Boolean.valueOf(changed);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(final Object o) {
        // Never null, since doInBackground returns Boolean.valueOf on every path.
        final Boolean changed = (Boolean)o;
        if (!this.isCancelled() && changed.booleanValue()) {
            // A missing adapter just skips the redraw.
            final BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
