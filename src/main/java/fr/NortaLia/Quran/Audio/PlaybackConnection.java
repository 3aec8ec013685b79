/*
 * Runs when Audio25661 binds to AudioService or loses it. On connect it stores the service, marks
 * it bound, updates the seek bar and the paused look, and settles which Playlist instance both
 * sides use. It then runs any pending sync and always finishes with onServiceReady.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio25661 to the AudioService: stores the service, refreshes the controls and reconciles
 * the screen's playlist with the service's.
 */
final class PlaybackConnection implements ServiceConnection {
	final Audio25661 owner;
	
	PlaybackConnection(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.audioService = (AudioService) ((ServiceBinder) service).getService();
		owner.serviceBound = true;
		owner.updateSeekBar();
		
		if (owner.audioService.getState() == PlayerState.Paused) {
			Audio25661.showPausedState(owner);
		}
		
		if (owner.playlist != null
				&& owner.audioService != null)
		{
			Playlist servicePlaylist = owner.audioService.getPlaylist();
			// An absent or empty service playlist is filled from this screen's playlist.
			// Otherwise, when it is the same playlist, the service's instance is adopted so both
			// share one object, and the adapter is switched to it.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				owner.audioService.setPlaylist(owner.playlist);
				owner.audioService.refresh();
				// Auto resume follows the continuous play setting each time the playlist is handed
				// over or adopted.
				owner.audioService.setAutoResume(Audio25661.isContinuousPlay());
			} else {
				// A playlist with another id or owner is left alone: the service keeps its own and
				// this screen keeps its own instance.
				if (owner.playlist.isSamePlaylist(servicePlaylist)) {
					owner.playlist = servicePlaylist;
					owner.audioService.refresh();
					owner.audioService.setAutoResume(Audio25661.isContinuousPlay());
					
					PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
			}
			
			// Work flagged by pendingSync runs only now that the service is bound.
			if (owner.pendingSync) {
				Audio25661.startPendingSync(owner);
				Audio25661.restoreListScroll(owner);
			}
		}
		
		// Runs even when the screen has no playlist, unlike the steps above.
		Audio25661.onServiceReady(owner);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		owner.serviceBound = false;
	}
}
