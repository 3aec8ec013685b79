/*
 * Background pass that checks each playlist entry's cache record against storage and against the
 * playback service, then refreshes the list if any record changed. doInBackground walks
 * owner.playlist and does four things: it clears stale cached flags, starts queued downloads when
 * downloading is allowed, stops entries marked playing or streaming that are not the service's
 * current item, and marks the current item as STREAMING, PLAYING or PAUSED. Without an audio
 * service only the stale-flag check runs. onPostExecute calls notifyDataSetChanged on the list
 * adapter when the result is true.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio25667CacheSyncTask extends AsyncTask
{
  /**
   * The activity whose playlist, services and adapter the task reads. No constructor sets it here,
   * so it must be assigned before execute is called.
   */
  Audio25667 owner;

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Both a playlist and a cache service reference are required; otherwise no record is touched
    // and the result is false.
    if ((this.owner.playlist != null) && (this.owner.audioCacheService != null))
    {
      // Storage and download availability are read once per pass, so a change during the loop is
      // seen only on the next run.
      boolean storageAvailable = NetworkState.isStorageAvailable();
      boolean canDownload = NetworkState.canDownload();
      if (this.owner.audioService != null)
      {
        // The current item only counts when the activity and service share a playlist; otherwise
        // AudioItem.empty() is used.
        boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
        AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.owner.playlist.size();
        changed = false;
        // Checking isCancelled on each step lets a cancel stop the loop between items; changes
        // already made stay applied.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem playlistItem = this.owner.playlist.getItem(i);
          if (playlistItem != null)
          {
            String key = playlistItem.getUri();
            boolean isCurrent = playlistItem.isSameAs(currentItem);
            if (this.owner.audioCacheService.hasItem(key))
            {
              CacheItem cacheItem = this.owner.audioCacheService.getItem(key);
              // A cached flag is kept only while connected and isCached holds for the key;
              // otherwise it is cleared.
              if ((cacheItem.isCached()) && (!(storageAvailable && this.owner.isCached(key))))
              {
                this.owner.audioCacheService.setItemComplete(key, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // Only QUEUED entries start a download, and only if the item is downloadable and its
              // source is not a live stream.
              if ((canDownload) && (state == CacheState.QUEUED))
              {
                // start the queued download of a remote track that is not stored yet
                if ((playlistItem.isDownloadable()) && (!playlistItem.getSource().isLiveStream()))
                  this.owner.audioCacheService.startDownload(playlistItem.getUri(), false, false);
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                // A PLAYING or STREAMING mark on any entry other than the service's current item
                // is reset to STOPPED.
                this.owner.audioCacheService.setStatus(key, CacheState.STOPPED);
                changed = true;
              }
            }
            // This runs after the reset above, so the current item's status follows the live
            // player: STREAMING or PLAYING while playing, PAUSED when paused, and unchanged when
            // stopped.
            if ((samePlaylist) && (isCurrent))
            {
              if (this.owner.audioService.isPlaying())
              {
                if (this.owner.audioService.isStreaming())
                {
                  this.owner.audioCacheService.setStatus(key, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.owner.audioCacheService.setStatus(key, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.owner.audioService.isPaused())
              {
                this.owner.audioCacheService.setStatus(key, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // With no playback service there is no current item to compare against, so only the stale
        // cached-flag check runs.
        int count = this.owner.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem playlistItem = this.owner.playlist.getItem(i);
          if (playlistItem != null)
          {
            String key = playlistItem.getUri();
            if ((this.owner.audioCacheService.hasItem(key)) && (this.owner.audioCacheService.getItem(key).isCached()) && (!(storageAvailable && this.owner.isCached(key))))
            {
              this.owner.audioCacheService.setItemComplete(key, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      if (this.owner.playlist != null)
      {
        AudioCacheService cacheService = this.owner.audioCacheService;
      }
      changed = false;
    }
    // The Boolean tells onPostExecute whether any cache record was modified.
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
    // A cancelled task skips the refresh even if it changed records. The adapter may be null if no
    // list adapter has been set yet.
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      BaseAdapter adapter = (BaseAdapter)this.owner.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
