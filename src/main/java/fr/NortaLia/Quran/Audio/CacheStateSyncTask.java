package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles each playlist track's cache entry with network state and the
 * player. It returns whether anything changed, so the list redraws only when needed.
 */
final class CacheStateSyncTask extends AsyncTask<Object, Void, Boolean> {
	Audio25660 owner;

	@Override
	protected Boolean doInBackground(Object... params) {
		// Without a playlist or cache service there is nothing to reconcile, and false skips the
		// redraw.
		if (owner.playlist != null && owner.cacheService != null) {
			boolean wifi = NetworkState.a();
			boolean allowQueueing = NetworkState.b();
			
			boolean changed = false;
			
			if (owner.audioService != null) {
				boolean currentPlaylist = owner.playlist.b(owner.audioService.t());
				
				// Outside the service's playlist, tracks are compared against AudioItem.a(), but
				// that match only counts together with currentPlaylist, which is then false.
				AudioItem currentTrack = currentPlaylist
						? owner.audioService.z()
						: AudioItem.a();
				
				int trackCount = owner.playlist.c();
				
				// isCancelled is checked on every pass so a cancelled task stops early; entries
				// already updated stay updated.
				for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
					AudioItem item = owner.playlist.b(i);
					if (item == null) continue;
					
					String trackKey = item.b();
					boolean currentTrackMatch = item.a(currentTrack);				
					
					if (owner.cacheService.b(trackKey)) {
						CacheItem cacheItem = owner.cacheService.a(trackKey);
						
						if (cacheItem.c()) {
							// Entries flagged by c() are cleared whenever wifi is down or
							// access$3300 returns false for the key.
							if (! wifi || ! Audio25660.access$3300(owner, trackKey)) {
								owner.cacheService.a(trackKey, false);
								changed = true;
							}
						}
						
						CacheState cacheState = cacheItem.b();
						
						if (allowQueueing && cacheState == CacheState.QUEUED) {
							if (item.l()) {
								if (! item.e().b()) {
									owner.cacheService.a(item.b(), false, false);
								}
							}
						} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
							// Stop unused tracks.
							if (! currentPlaylist || ! currentTrackMatch) {
								owner.cacheService.a(trackKey, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					
					// The current track's state is written on every run, so changed is true
					// whenever it is playing or paused, even if the state was the same.
					if (currentPlaylist && currentTrackMatch) {
						if (owner.audioService.B()) {
							if (owner.audioService.F()) {
								owner.cacheService.a(trackKey, CacheState.STREAMING);
								changed = true;
							} else {
								owner.cacheService.a(trackKey, CacheState.PLAYING);
								changed = true;
							}
						} else if (owner.audioService.C()) {
							owner.cacheService.a(trackKey, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without the player service only the c() flag is reconciled; play states are left
				// as they are.
				int trackCount = owner.playlist.c();
				
				for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
					AudioItem item = owner.playlist.b(i);
					if (item == null) continue;
					
					String trackKey = item.b();
					
					if (owner.cacheService.b(trackKey)) {
						CacheItem cacheItem = owner.cacheService.a(trackKey);
						
						if (cacheItem.c()) {
							if (! wifi || ! Audio25660.access$3300(owner, trackKey)) {
								owner.cacheService.a(trackKey, false);
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		} else {
			if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return Boolean.FALSE;
		}
	}
	
	@Override
	protected void onCancelled() {
		// Do nothing
	}
	
	@Override
	protected void onPostExecute(Boolean changed) {
		// onPostExecute runs on the UI thread, so the adapter is refreshed here and not in
		// doInBackground.
		if (! isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
