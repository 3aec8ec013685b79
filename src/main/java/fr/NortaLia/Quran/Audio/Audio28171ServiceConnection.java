/*
 * Receives the playback service binding for an Audio28171 screen and reconciles playlists on
 * connect. It stores the service, refreshes the seek bar and mirrors a paused player. An idle
 * service is then given the screen's list, or the screen adopts the service's instance when both
 * hold the same playlist. Every connect path ends in onBindFinished, which redraws the indicators
 * and starts a cache pass. Disconnect only clears the bound flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio28171ServiceConnection implements ServiceConnection {
	
	final Audio28171 activity;
	
	Audio28171ServiceConnection(final Audio28171 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Any binder other than a ServiceBinder wrapping an AudioService throws ClassCastException
		// here.
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio28171.getContinuousPlay();
		
		// A service that is already paused gets the paused display at once, before any playlist
		// work.
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio28171.showPausedState(activity);
		}
		
		// Binding still finishes when there is no playlist.
		if (activity.playlist == null || activity.audioService == null) {
			Audio28171.onBindFinished(activity);
			return;
		}
		
		final Playlist existing = activity.audioService.getPlaylist();
		
		// An empty or missing service playlist takes the local one. A service playlist that is
		// this screen's list replaces the local one, so both share one instance, and is pushed
		// into the adapter. Another screen's playlist is left alone.
		if (existing != null && existing.size() != 0) {
			if (activity.playlist.isSamePlaylist(existing)) {
				// From here both fields reference one Playlist object, so a current index set
				// through either side is seen by the other.
				activity.playlist = existing;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(Audio28171.isContinuousPlay());
				Audio28171.isContinuousPlay();
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(activity.playlist);
				}
			}
		} else {
			activity.audioService.setPlaylist(activity.playlist);
			activity.audioService.refresh();
			activity.audioService.setAutoResume(Audio28171.isContinuousPlay());
		}
		
		Audio28171.isContinuousPlay();
		
		// Selection and scroll are restored only after the playlist is settled.
		if (activity.initialSyncPending) {
			Audio28171.restoreSelection(activity);
			Audio28171.restoreScroll(activity);
		}
		
		Audio28171.onBindFinished(activity);
	}
	
	/**
	 * Only the flag is cleared; audioService keeps its old reference.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.serviceBound = false;
	}
}
