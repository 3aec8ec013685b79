package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task which runs in the background to synchronize playing status for all
 * tracks so that we can display current status in list.
 * 
 *
 */
final class CacheSyncTask3 extends AsyncTask<Object, Object, Object> {
    
    /**
     * Must be set before execute(), since doInBackground dereferences it at once.
     */
    Audio27295 activity;
    
    @Override
    protected final void onCancelled() {
        
    }
    
    
    /**
     * Runs off the UI thread and returns a Boolean telling onPostExecute whether rows need
     * redrawing. With no playlist or cache service nothing is checked and false is returned.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        
        boolean changed = false;
        
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(changed);
        }
        
        // With confirmation off, the check below marks every complete item incomplete; with it on,
        // only items that isCached returns false for.
        boolean confirmExisting = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.canDownload();
            
        if (activity.audioService != null) {
            boolean currentTrackInPlaylist = activity.playlist.isSamePlaylist(
                    activity.audioService.getPlaylist());

            // When the player holds another playlist, the empty item stands in, so no entry here
            // is treated as the current track.
            AudioItem currentItem = (currentTrackInPlaylist ? 
                    activity.audioService.getCurrentItem()
                    : AudioItem.empty());

            int playlistSize = activity.playlist.size();
            
            //
            // Sync playing status.
            //
            
            for (int index = 0; index < playlistSize; index++) {
                
                // Quit this loop if our task was canceled.
                if (isCancelled()) {
                    // Items already changed stay changed, but onPostExecute skips the refresh once
                    // cancelled.
                    break;
                }
                
                AudioItem playlistItem = activity.playlist.getItem(index);
                if (playlistItem != null) {
                    
                    String guid = playlistItem.getUri();
                    boolean currentTrack = playlistItem.isSameAs(currentItem);
                    
                    // Make sure cache status is accurate.
                    if (activity.audioCacheService.hasItem(guid)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(guid);
                            
                        if (cacheItem.isCached()) {
                            // Mark the item as needing to be re-downloaded
                            // unless it is confirmed to still exist.
                            if (!(confirmExisting && activity.isCached(guid))) {
                                activity.audioCacheService.setItemComplete(guid, false);
                                
                                changed = true;
                            }
                        }
                        
                        // Status is read after the completeness update; a stale PLAYING or
                        // STREAMING is reset to STOPPED unless this is the live current track.
                        CacheState status = cacheItem.getState();
                        
                        // Dequeuing does not set changed, so it alone never refreshes the list.
                        if (canDownload && status == CacheState.QUEUED) {
                            // An item queued for download starts downloading while
                            // it has a source that is not a live stream.
                            if (playlistItem.isDownloadable() && !playlistItem.getSource().isLiveStream()) {
                                activity.audioCacheService.startDownload(playlistItem.getUri(), 
                                        false, false);
                            }
                        }
                        else if (status == CacheState.PLAYING || 
                        		status == CacheState.STREAMING) {
                        	
                            // Update track status.
                            if (!currentTrackInPlaylist || !currentTrack) {
                                // Track is no longer the current track,
                                // update status accordingly.
                                activity.audioCacheService.setStatus(guid, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    
                    // This runs even without a cache entry, so the current track's status is set
                    // regardless of hasItem. A current track neither playing nor paused keeps its
                    // stored status.
                    if (currentTrackInPlaylist && currentTrack) {
                    	
                        // changed is set on every run while the current track plays or pauses, so
                        // the adapter refreshes each time.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                // Set current track as caching.
                            	activity.audioCacheService.setStatus(guid, 
                                		CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                // Set current track as playing.
                            	activity.audioCacheService.setStatus(guid, 
                                		CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(guid, 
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
            // Without a player only completeness is checked; PLAYING and STREAMING statuses stay
            // as stored.
            for (int index = 0; index < playlistSize; index++) {
                
                // Quit this loop if our task was canceled.
                if (isCancelled()) {
                    break;
                }
                
                AudioItem playlistItem = activity.playlist.getItem(index);
                if (playlistItem != null) {
                    String guid = playlistItem.getUri();
                    
                    if (activity.audioCacheService.hasItem(guid)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(guid);
                        
                        if (cacheItem.isCached()) {
                            // Mark the item as needing to be re-downloaded
                            // unless it is confirmed to still exist.
                            if (!(confirmExisting && activity.isCached(guid))) {
                                activity.audioCacheService.setItemComplete(guid, false);
                                
                                changed = true;
                            }
                        }   
                    }
                }
            }
        }
        
        return new Boolean(changed);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        boolean changed = (Boolean) result;
        
        // A missing adapter is tolerated; nothing is redrawn after a cancel.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = 
                (BaseAdapter) activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
