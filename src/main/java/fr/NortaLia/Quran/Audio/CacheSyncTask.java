/*
 * Reconciles the screen's playlist with the cache service in the background and returns whether
 * any cache entry changed. doInBackground walks the playlist, dropping complete flags under the
 * storage rule. With a playback service present it also starts downloads for queued items, stops
 * entries left playing that are not current, and marks the current item's play state. Without that
 * service only the complete-flag pass runs. onPostExecute refreshes the list adapter when the
 * result is true and the task was not cancelled.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask
        extends AsyncTask
{

    CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean modified;
        boolean storageAvailable;
        boolean canDownload;
        int count;
        modified = false;
        // With no playlist or no cache service nothing is touched and false is returned.
        if(audio.playlist != null && audio.audioCacheService != null){
            // Storage and download checks are read once per run, so every item in one pass sees
            // the same values.
            storageAvailable = NetworkState.isStorageAvailable();
            canDownload = NetworkState.canDownload();
            if(audio.audioService != null){
                boolean matchingPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem item;
                // With a non-matching playlist, sameAs never matters: the stop rule treats every
                // entry as not current, and the status block below is skipped.
                if(matchingPlaylist)
                    item = audio.audioService.getCurrentItem();
                else
                    item = AudioItem.empty();
                count = audio.playlist.size();
                // The size is read once, and cancellation is checked before each item, so a
                // cancelled run stops early keeping the changes already made.
                for(int i=0; i<count && !isCancelled(); i++){
                    AudioItem item1 = audio.playlist.getItem(i);
                    if(item1 != null){
                        String key1 = item1.getUri();
                        boolean sameAs = item1.isSameAs(item);
                        if(audio.audioCacheService.hasItem(key1)){
                            CacheItem cacheItem = audio.audioCacheService.getItem(key1);
                            // A complete entry loses its flag unless storage is available and the
                            // item is protected.
                            if(cacheItem.isCached() && 
                                    !(storageAvailable && audio.isCached(key1))){
                                audio.audioCacheService.setItemComplete(key1, false);
                                modified = true;
                            }
                            CacheState state = cacheItem.getState();
                            // The else branch runs only when downloads are allowed and the entry
                            // is QUEUED, and it downloads only downloadable, non-live items. For
                            // example, with canDownload true and state PLAYING on a non-current
                            // item, the entry becomes STOPPED instead.
                            if(!canDownload || state != CacheState.QUEUED){
                                if((state == CacheState.PLAYING || 
                                        state == CacheState.STREAMING) && 
                                        (!matchingPlaylist || !sameAs)){
                                    audio.audioCacheService.setStatus(key1, CacheState.STOPPED);
                                    modified = true;
                                }
                            } else if(item1.isDownloadable() && 
                                    !item1.getSource().isLiveStream())
                                audio.audioCacheService.startDownload(item1.getUri(), 
                                        false, false);
                        }
                        // Runs even when the cache has no entry for key1, so setStatus is called
                        // on that key regardless.
                        if(matchingPlaylist && sameAs){
                            if(audio.audioService.isPlaying()){
                                if(audio.audioService.isStreaming()){
                                    audio.audioCacheService.setStatus(key1, CacheState.STREAMING);
                                    modified = true;
                                } else{
                                    audio.audioCacheService.setStatus(key1, CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if(audio.audioService.isPaused()){
                                audio.audioCacheService.setStatus(key1, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }

            } else{
                // Without a playback service, only the complete-flag rule is applied; play states
                // are left alone.
                count = audio.playlist.size();
                for(int i=0; i<count && !isCancelled(); i++){
                    AudioItem item = audio.playlist.getItem(i);
                    if(item != null){
                        String key = item.getUri();
                        if(audio.audioCacheService.hasItem(key) && 
                                audio.audioCacheService.getItem(key).isCached() && 
                                !(storageAvailable && audio.isCached(key))){
                            audio.audioCacheService.setItemComplete(key, false);
                            modified = true;
                        }
                    }
                }

            }
        }
        // The raw AsyncTask passes results as Object, so the flag is boxed here and unboxed in
        // onPostExecute.
        return new Boolean(modified);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed;
        BaseAdapter baseAdapter;
        changed = (Boolean)result;
        // A cancelled task skips the refresh even if entries were changed before cancellation.
        if(isCancelled()){
            return;
        }
        if(changed.booleanValue()){
            // The list adapter must be a BaseAdapter, or this cast throws.
            baseAdapter = (BaseAdapter)audio.getListAdapter();
            if(baseAdapter != null){
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    Audio26694 audio;
}
