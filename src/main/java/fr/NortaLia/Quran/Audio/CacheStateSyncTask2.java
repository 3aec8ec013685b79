/*
 * Background task that reconciles the cache service's per-item records with the activity's
 * playlist and player service, then refreshes the list adapter if any record changed.
 * doInBackground walks each playlist item by index. Items whose cached copy is not confirmed are
 * marked incomplete, and queued items start downloading when allowed. With a player service, stale
 * PLAYING or STREAMING statuses become STOPPED and the current track gets PLAYING, STREAMING or
 * PAUSED. Without one, only the completeness check runs. onPostExecute then runs on the UI thread.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTask2 extends AsyncTask<Object, Object, Object> {
    
    /**
     * Owning activity, set by no constructor; it must be assigned before execute, or the first
     * field read in doInBackground throws NullPointerException.
     */
    Audio28055 activity;
    
    /**
     * Empty because cancellation is handled by the isCancelled checks in both loops and in
     * onPostExecute.
     */
    @Override
    protected final void onCancelled() {
        
    }
    
	/**
	 * Returns a Boolean that is true when any cache record was changed; params are ignored.
	 */
	@Override
    protected final Object doInBackground(Object... params) {
        
        boolean changed = false;
        
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false and the adapter is left alone.
        if (activity.playlist == null || activity.cacheService == null) {
            return new Boolean(changed);
        }
        
        // With confirmation off, every complete item is marked incomplete below; with it on, only
        // those isCached returns false for.
        boolean confirmExisting = NetworkState.isStorageAvailable();
        // Read once per run, so a QUEUED item only starts downloading if downloads were allowed
        // when the task began.
        boolean canDownload = NetworkState.canDownload();
            
        if (activity.playerService != null) {
            boolean currentTrackInPlaylist = activity.playlist.isSamePlaylist(
                    activity.playerService.getPlaylist());

            // When the service is on a different playlist, the empty item is compared instead, and
            // the current-track update below is also gated by currentTrackInPlaylist.
            AudioItem currentItem = (currentTrackInPlaylist ? 
            		activity.playerService.getCurrentItem() : AudioItem.empty());

            int playlistSize = activity.playlist.size();
            
            //
            // Sync playing status.
            //
            
            for (int index = 0; index < playlistSize; index++) {
                
                // Quit this loop if our task was canceled.
                if (isCancelled()) {
                    break;
                }
                
                AudioItem playlistItem = activity.playlist.getItem(index);
                if (playlistItem != null) {
                    
                    String guid = playlistItem.getUri();
                    // Computed outside the hasItem check, so it also drives the status update for
                    // items that have no cache record.
                    boolean currentTrack = playlistItem.isSameAs(currentItem);
                    
                    // Make sure cache status is accurate.
                    if (activity.cacheService.hasItem(guid)) {
                        CacheItem cacheItem = activity.cacheService.getItem(guid);
                            
                        if (cacheItem.isCached()) {
                            // Mark the item as needing to be re-downloaded
                            // unless it is confirmed to still exist.
                            if (!(confirmExisting && activity.isCached(guid))) {
                                activity.cacheService.setItemComplete(guid, false);
                                
                                changed = true;
                            }
                        }
                        
                        // Example: QUEUED with canDownload false matches neither branch and is
                        // left as is, while PLAYING on a track that is not current becomes
                        // STOPPED.
                        CacheState status = cacheItem.getState();
                        
                        if (canDownload && status == CacheState.QUEUED) {
                            // An item queued for download starts downloading while
                            // it has a source that is not a live stream.
                            if (playlistItem.isDownloadable() && !playlistItem.getSource().isLiveStream()) {
                                // Starting a download does not set changed, so a download start
                                // alone triggers no adapter refresh.
                                activity.cacheService.startDownload(playlistItem.getUri(), 
                                        false, false);
                            }
                        }
                        else if (status == CacheState.PLAYING || 
                        		status == CacheState.STREAMING) {
                        	
                            // Update track status.
                            if (!currentTrackInPlaylist || !currentTrack) {
                                // Track is no longer the current track,
                                // update status accordingly.
                                activity.cacheService.setStatus(guid, 
                                		CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    
                    // Never overlaps the STOPPED update above, which only fires for non-current
                    // tracks; it also runs when hasItem returned false.
                    if (currentTrackInPlaylist && currentTrack) {
                    	
                        // Playing takes precedence over paused; a current track that is neither
                        // keeps its stored status and does not set changed.
                        if (activity.playerService.isPlaying()) {
                            if (activity.playerService.isStreaming()) {
                                // Set current track as caching.
                                activity.cacheService.setStatus(guid, 
                                		CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                // Set current track as playing.
                                activity.cacheService.setStatus(guid, 
                                		CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (activity.playerService.isPaused()) {
                            activity.cacheService.setStatus(guid, 
                            		CacheState.PAUSED);
                            changed = true;
                        } 
                    }
                }
            }
        }
        else {
            //
            // Only sync stored status.
            //
            
            int playlistSize = activity.playlist.size();
            for (int index = 0; index < playlistSize; index++) {
                
                // Quit this loop if our task was canceled.
                if (isCancelled()) {
                    break;
                }
                
                AudioItem playlistItem = activity.playlist.getItem(index);
                if (playlistItem != null) {
                    String guid = playlistItem.getUri();
                    
                    if (activity.cacheService.hasItem(guid)) {
                        CacheItem cacheItem = activity.cacheService.getItem(guid);
                        
                        if (cacheItem.isCached()) {
                            // Mark the item as needing to be re-downloaded
                            // unless it is confirmed to still exist.
                            if (!(confirmExisting && activity.isCached(guid))) {
                                activity.cacheService.setItemComplete(guid, false);
                                
                                changed = true;
                            }
                        }   
                    }
                }
            }
        }
        
        return new Boolean(changed);
    }
    
    /**
     * Runs on the UI thread; the cast unboxes the Boolean built by doInBackground.
     */
    @Override
    protected final void onPostExecute(Object result) {
        boolean changed = (Boolean) result;
        
        // A cancelled run or one that changed nothing causes no list redraw.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = 
                (BaseAdapter) activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
