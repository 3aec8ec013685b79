/*
 * Reconciles each playlist item's cache record with the files on storage and with the playback
 * service's state off the UI thread, then refreshes the list adapter if any record changed. It
 * clears completion for items whose file is gone, starts queued downloads when downloading is
 * allowed, and rewrites PLAYING, STREAMING or PAUSED so that only the item the service is playing
 * carries them. The activity field has no constructor and must be assigned before execute.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask<Void, Void, Boolean> {
    Audio27282 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
        // With no playlist or no cache service there is nothing to reconcile; this expression is
        // then false, so onPostExecute leaves the list alone.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return activity.playlist != null && activity.audioCacheService != null;
        }

        boolean anyFilesChanged = false;
        // Storage and network state are read once before the loop, so every item is judged against
        // the same snapshot.
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.canDownload();

        if (activity.audioService != null) {
            // When the service holds another playlist, playingItem is AudioItem.empty();
            // isCurrentItem then has no effect, because both state updates below also test
            // serviceHasPlaylist.
            boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem playingItem = serviceHasPlaylist
                ? activity.audioService.getCurrentItem()
                : AudioItem.empty();

            int itemCount = activity.playlist.size();
            // isCancelled is checked before each item, so a cancel stops the scan between items;
            // records already changed stay changed.
            for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                String itemId = item.getUri();
                boolean isCurrentItem = item.isSameAs(playingItem);

                if (activity.audioCacheService.hasItem(itemId)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                    // A record marked cached is stale when storage is unavailable or the activity
                    // no longer finds the file; e.g. cached=true with storageAvailable=false gives
                    // fileStillCached=false, so completion is cleared.
                    boolean fileStillCached = storageAvailable && activity.isCached(itemId);

                    if (cacheItem.isCached() && !fileStillCached) {
                        activity.audioCacheService.setItemComplete(itemId, false);
                        anyFilesChanged = true;
                    }

                    CacheState currentStatus = cacheItem.getState();

                    // A queued item starts downloading only when downloading is allowed, the item
                    // is downloadable and its source is not a live stream.
                    if (canDownload && currentStatus == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                            activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                    }
                    else if (currentStatus == CacheState.PLAYING || currentStatus == CacheState.STREAMING) {
                        // A PLAYING or STREAMING record that is not the service's current item is
                        // reset to STOPPED.
                        if (!serviceHasPlaylist || !isCurrentItem) {
                            activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                            anyFilesChanged = true;
                        }
                    }
                }

                // The current item's record follows the service: STREAMING or PLAYING while
                // playing, PAUSED when paused, unchanged otherwise; each write counts as a change
                // even if the state was already the same, so the adapter refreshes on every run
                // while something plays or is paused.
                if (serviceHasPlaylist && isCurrentItem) {
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                            anyFilesChanged = true;
                        }
                        else {
                            activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                            anyFilesChanged = true;
                        }
                    }
                    else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                        anyFilesChanged = true;
                    }
                }
            }
        } else {
            // Without the playback service only the completion flags are checked
            int itemCount = activity.playlist.size();
            for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                String itemId = item.getUri();

                // The same staleness test as above, written as one condition.
                if (  activity.audioCacheService.hasItem(itemId)
                   && activity.audioCacheService.getItem(itemId).isCached()
                   && !(storageAvailable && activity.isCached(itemId))
                   ) {
                    activity.audioCacheService.setItemComplete(itemId, false);
                    anyFilesChanged = true;
                }
            }
        }

        return anyFilesChanged;
    }

    @Override
    protected final void onPostExecute(Boolean filesChanged) {
        // The list adapter must be a BaseAdapter for this cast; a null adapter is skipped.
        if (!isCancelled() && filesChanged) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancellation needs no cleanup here; changes already written to the cache service remain.
     */
    @Override protected final void onCancelled() {}
}
