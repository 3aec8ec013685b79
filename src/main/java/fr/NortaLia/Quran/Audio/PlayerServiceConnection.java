/*
 * Binding callbacks for the Audio25655 screen's playback service. On connect it stores the
 * service, marks it bound, updates the seek bar and shows the paused state if needed. It then
 * reconciles playlists: an empty service playlist receives the screen's playlist, and a matching
 * one replaces the screen's copy and its adapter's. With startOnConnect set it also starts the
 * pending sync and restores the list scroll. It then tells the screen the service is ready.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
	final Audio25655 audio;

	PlayerServiceConnection(Audio25655 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
		this.audio.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
		this.audio.playerServiceBound = true;
		this.audio.updateSeekBar();
		Audio25655.getContinuousPlay();
		if (this.audio.audioService.getState() == PlayerState.Paused) {
			Audio25655.showPausedState(this.audio);
		}
		if (this.audio.playlist != null && this.audio.audioService != null) {
			final Playlist playlist = this.audio.audioService.getPlaylist();
			// Only the empty and same-playlist cases change anything; a different non-empty
			// service playlist leaves both sides as they are.
			if (playlist == null || playlist.size() == 0) {
				this.audio.audioService.setPlaylist(this.audio.playlist);
				this.audio.audioService.refresh();
				this.audio.audioService.setAutoResume(Audio25655.isContinuousPlay());
			} else if (this.audio.playlist.isSamePlaylist(playlist)) {
				// The screen takes the service's instance, so both now hold the same playlist
				// object.
				this.audio.playlist = playlist;
				this.audio.audioService.refresh();
				this.audio.audioService.setAutoResume(Audio25655.isContinuousPlay());
				Audio25655.isContinuousPlay();
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.audio.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			Audio25655.isContinuousPlay();
			if (this.audio.startOnConnect) {
				Audio25655.startPendingSync(this.audio);
				Audio25655.restoreListScroll(this.audio);
			}
		}
		Audio25655.onServiceReady(this.audio);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName componentName) {
		// Only the flag clears; audioService keeps its last reference.
		this.audio.playerServiceBound = false;
	}
}
