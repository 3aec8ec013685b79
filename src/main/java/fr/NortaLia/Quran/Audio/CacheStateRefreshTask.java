/*
 * Runs in the background to bring the cache service's per-item records into line with an
 * Audio26663 screen's playlist, then redraws the list on the UI thread if any record changed.
 * doInBackground clears the completion flag of entries whose file no longer checks as cached,
 * starts queued downloads when downloading is possible, and makes playing, streaming and paused
 * states follow the playback service's current item. With no playback service bound, only the
 * completion flags are checked. The Boolean it returns tells onPostExecute whether to notify the
 * adapter.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Refreshes cache state for playlist items.
 */
final class CacheStateRefreshTask extends AsyncTask {
   /**
    * Must be set before execute(), because doInBackground and onPostExecute both dereference it.
    */
   Audio26663 audio;

   @Override
   protected final Object doInBackground(Object[] params)
   {
      boolean changed;
      // Without a playlist or a bound cache service, nothing is checked and the result is false.
      if (this.audio.playlist != null && this.audio.audioCacheService != null) {
         // Storage and download availability are read once per run, so a change during the loop is
         // seen only on the next run.
         boolean storageAvailable = NetworkState.isStorageAvailable();
         boolean canDownload = NetworkState.canDownload();
         if (this.audio.audioService != null) {
            boolean isCurrentPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
            AudioItem currentItem;
            // Outside the playing playlist, AudioItem.empty() stands in for the current item.
            if (isCurrentPlaylist) {
               currentItem = this.audio.audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            int count = this.audio.playlist.size();
            changed = false;

            // isCancelled() is checked before each item, so a cancel stops the loop between items;
            // a cancelled task never notifies the adapter.
            for (int index = 0; index < count && !this.isCancelled(); index++) {
               AudioItem item = this.audio.playlist.getItem(index);
               if (item != null) {
                  String key = item.getUri();
                  boolean isCurrent = item.isSameAs(currentItem);
                  if (this.audio.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                     // The flag is cleared when storage is unavailable or the isCached check fails
                     // for this key.
                     if (cacheItem.isCached() && (!storageAvailable || !Audio26663.isCached(this.audio, key))) {
                        // A cleared flag counts as a change, so the row is redrawn in
                        // onPostExecute.
                        this.audio.audioCacheService.setItemComplete(key, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // A QUEUED entry starts downloading only while canDownload holds and the item
                     // is downloadable and not a live stream; otherwise it stays queued for a
                     // later run.
                     if (canDownload && state == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                           this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                        // A stale play state is reset here. Example: track 3 is still PLAYING but
                        // the service moved to track 4, so track 3 becomes STOPPED and the block
                        // below marks track 4.
                        this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The item being played reflects the service's current playback state
                  if (isCurrentPlaylist && isCurrent) {
                     // The current item's status is rewritten on every run while the service plays
                     // or pauses, which sets changed each time; if it does neither, the status is
                     // left as it was.
                     if (this.audio.audioService.isPlaying()) {
                        CacheState playState;
                        if (this.audio.audioService.isStreaming()) {
                           playState = CacheState.STREAMING;
                        } else {
                           playState = CacheState.PLAYING;
                        }

                        this.audio.audioCacheService.setStatus(key, playState);
                        changed = true;
                     } else if (this.audio.audioService.isPaused()) {
                        this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no playback service, play states and queued downloads are left untouched.
            int count = this.audio.playlist.size();
            changed = false;

            for (int index = 0; index < count && !this.isCancelled(); index++) {
               AudioItem item = this.audio.playlist.getItem(index);
               if (item != null) {
                  String key = item.getUri();
                  if (this.audio.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                     if (cacheItem.isCached() && (!storageAvailable || !Audio26663.isCached(this.audio, key))) {
                        this.audio.audioCacheService.setItemComplete(key, false);
                        changed = true;
                     }
                  }
               }
            }
         }
      } else {
         changed = false;
      }

      // Boxed so onPostExecute can cast the Object result back to Boolean.
      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled()
   {
   }

   @Override
   protected final void onPostExecute(Object result)
   {
      Boolean changed = (Boolean)result;
      // The adapter is told only when the task was not cancelled and some record changed; this
      // runs on the UI thread, where the list views may be updated.
      if (!this.isCancelled() && changed) {
         BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }
}
