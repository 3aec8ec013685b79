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
		// The binder must be a ServiceBinder or this cast throws.
		this.audio.playerService = (AudioService) ((ServiceBinder) iBinder).getService();
		this.audio.playerServiceBound = true;
		this.audio.onServiceBound();
		Audio25655.access$3900();
		if (this.audio.playerService.getState() == PlayerState.Paused) {
			Audio25655.access$6400(this.audio);
		}
		if (this.audio.playlist != null && this.audio.playerService != null) {
			final Playlist playlist = this.audio.playerService.getPlaylist();
			// An empty or missing service playlist is replaced by the activity's own.
			if (playlist == null || playlist.size() == 0) {
				this.audio.playerService.setPlaylist(this.audio.playlist);
				this.audio.playerService.refreshPlaylist();
				this.audio.playerService.configure(Audio25655.access$4600());
			} else if (this.audio.playlist.matches(playlist)) {
				this.audio.playlist = playlist;
				this.audio.playerService.refreshPlaylist();
				this.audio.playerService.configure(Audio25655.access$4600());
				Audio25655.access$4600();
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.audio.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			Audio25655.access$4600();
			// Acted on only when the activity has its own playlist.
			if (this.audio.startOnConnect) {
				Audio25655.access$7200(this.audio);
				Audio25655.access$7300(this.audio);
			}
		}
		Audio25655.access$6700(this.audio);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName componentName) {
		// Only the flag clears; playerService keeps its last reference.
		this.audio.playerServiceBound = false;
	}
}
