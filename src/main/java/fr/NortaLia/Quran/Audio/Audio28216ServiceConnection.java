/*
 * Finishes setup once the audio service connects. It stores the service, sets serviceBound,
 * updates the seek bar and shows the paused state when the player is paused. It then reconciles
 * the service's playlist with the local one. If a restore is pending, it brings back the selection
 * and scroll. onBindFinished runs on every connect path, including the early return when there is
 * no local playlist.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio28216ServiceConnection implements ServiceConnection {
	
	final Audio28216 audio;
	
	Audio28216ServiceConnection(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioService, otherwise the casts throw
		// ClassCastException.
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		Audio28216.getContinuousPlay();
		
		if (audio.audioService.getState() == PlayerState.Paused) {
			Audio28216.showPausedState(audio);
		}
		
		if (audio.playlist == null || audio.audioService == null) {
			Audio28216.onBindFinished(audio);
			return;
		}
		
		final Playlist existing = audio.audioService.getPlaylist();
		
		// A non-empty service playlist that is the same playlist replaces the local one and is
		// pushed into the adapter. An empty or missing one is replaced by the local list.
		if (existing != null && existing.size() != 0) {
			// A non-empty service playlist that is a different playlist is left alone, and the
			// local list is not pushed to the service.
			if (audio.playlist.isSamePlaylist(existing)) {
				audio.playlist = existing;
				audio.audioService.refresh();
				audio.audioService.setAutoResume(Audio28216.isContinuousPlay());
				Audio28216.isContinuousPlay();
				final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(audio.playlist);
				}
			}
		} else {
			audio.audioService.setPlaylist(audio.playlist);
			audio.audioService.refresh();
			audio.audioService.setAutoResume(Audio28216.isContinuousPlay());
		}
		
		Audio28216.isContinuousPlay();
		
		if (audio.pendingRestore) {
			Audio28216.restoreSelection(audio);
			Audio28216.restoreScroll(audio);
		}
		
		Audio28216.onBindFinished(audio);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}
}
