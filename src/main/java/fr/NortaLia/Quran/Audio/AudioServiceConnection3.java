/*
 * Binds the audio screen to the playback service. On connect it stores the service, marks it bound
 * and refreshes the seek bar, then reconciles playlists. If the service already holds a non-empty
 * playlist equal to the screen's, the screen adopts the service's copy and points its adapter at
 * it. If the service holds none, it receives the screen's playlist. onServiceReady is called last
 * on every path.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
	final Audio25673 audio;

	AudioServiceConnection3(Audio25673 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder; any other IBinder makes this cast throw
		// ClassCastException.
		ServiceBinder binder = (ServiceBinder) service;
		audio.audioService = (AudioService) binder.getService();
		audio.bound = true;
		
		audio.updateSeekBar();
		
		Audio25673.getContinuousPlay();
		
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.handlePausedState();
		}

		// Reconciliation happens only when the screen already has a playlist; without one, the
		// service keeps whatever it holds.
		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serverPlaylist = audio.audioService.getPlaylist();
			// A null or empty service playlist sends the screen's playlist to the service. A
			// non-empty but different one is left untouched on both sides.
			if ((serverPlaylist != null)
					&& (serverPlaylist.size() != 0)) {
				if (audio.playlist.isSamePlaylist(serverPlaylist)) {
					audio.playlist = serverPlaylist;
					audio.audioService.refresh();
					audio.audioService.setAutoResume(Audio25673.isContinuousPlay());
					Audio25673.isContinuousPlay();
					PlaylistAdapter adapter = (PlaylistAdapter) audio
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serverPlaylist);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(Audio25673.isContinuousPlay());
			}
			Audio25673.isContinuousPlay();
			// Runs only when a sync was requested; the sync starts before the list scroll position
			// is restored.
			if (audio.needsPlaylistSync) {
				audio.startPendingSync();
				audio.restoreListScroll();
			}
		}
		audio.onServiceReady();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.bound = false;
	}
}
