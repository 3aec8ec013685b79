package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with network state and the player's current item off the UI thread. The
 * Boolean result tells onPostExecute whether the list must redraw.
 */
final class CacheRefreshTask4 extends AsyncTask
{

    Audio25676 audio;

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag;
        if (audio.playlist != null && audio.audioCacheService != null)
        {
            // Both network flags are read once, so a change mid-scan is seen only on the next run.
            boolean flag1 = NetworkState.isStorageAvailable();
            boolean flag2 = NetworkState.canDownload();
            if (audio.audioService != null)
            {
                boolean flag3 = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // When the playlists differ, !flag3 alone stops every PLAYING or STREAMING entry,
                // whatever isSameItem returns.
                AudioItem audioitem = flag3 ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int i = audio.playlist.size();
                flag = false;
                // isCancelled is checked per item so a cancel ends the scan early. flag then
                // reflects only the items visited.
                for (int j = 0; j < i && !isCancelled(); j++)
                {
                    AudioItem audioitem1 = audio.playlist.getItem(j);
                    if (audioitem1 != null)
                    {
                        String s = audioitem1.getUri();
                        boolean flag4 = audioitem1.isSameAs(audioitem);
                        if (audio.audioCacheService.hasItem(s))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(s);
                            // A cached entry stays marked only when reading is allowed and
                            // isCached accepts the URL; otherwise it is unmarked.
                            if (cacheItem.isCached() && !(flag1 && audio.isCached(s)))
                            {
                                audio.audioCacheService.setItemComplete(s, false);
                                flag = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // QUEUED entries download only when downloading is allowed and the
                            // item is cachable but incomplete.
                            if (flag2 && cacheState == CacheState.QUEUED)
                            {
                                if (audioitem1.isDownloadable() && !audioitem1.getSource().isLiveStream())
                                    audio.audioCacheService.startDownload(audioitem1.getUri(), false, false);
                            }
                            else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!flag3 || !flag4))
                            {
                                audio.audioCacheService.setStatus(s, CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused, otherwise unchanged. This runs even without
                        // a cache entry for the URL.
                        if (flag3 && flag4)
                        {
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(s, CacheState.STREAMING);
                                    flag = true;
                                }
                                else
                                {
                                    audio.audioCacheService.setStatus(s, CacheState.PLAYING);
                                    flag = true;
                                }
                            }
                            else if (audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(s, CacheState.PAUSED);
                                flag = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without an audio service, only cached flags are corrected; states are left
                // alone.
                int i = audio.playlist.size();
                flag = false;
                for (int j = 0; j < i && !isCancelled(); j++)
                {
                    AudioItem audioitem1 = audio.playlist.getItem(j);
                    if (audioitem1 != null)
                    {
                        String s = audioitem1.getUri();
                        if (audio.audioCacheService.hasItem(s) && audio.audioCacheService.getItem(s).isCached()
                                && !(flag1 && audio.isCached(s)))
                        {
                            audio.audioCacheService.setItemComplete(s, false);
                            flag = true;
                        }
                    }
                }
            }
        }
        else
        {
            flag = false;
        }
        // True when any entry changed.
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task never refreshes the adapter.
        if (!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)audio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
