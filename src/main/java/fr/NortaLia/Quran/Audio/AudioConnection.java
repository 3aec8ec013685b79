/*
 * Handles the AudioService binding for an Audio25665 screen. onServiceConnected stores the service
 * and sets bound, then updates the seek bar and the paused blink. It reconciles the two playlists
 * and replays a pending list refresh, and finally calls Audio25665.onServiceReady.
 * onServiceDisconnected only clears bound.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;

/**
 * Binds Audio25665 to the AudioService: stores the service, refreshes the controls and reconciles
 * the screen's playlist with the service's.
 */
final class AudioConnection implements ServiceConnection {
	final Audio25665 owner;

	AudioConnection(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.audioService = (AudioService) ((ServiceBinder) service).getService();
		owner.bound = true;
		owner.updateSeekBar();

		// A paused service gets the blinking time label, as after a pause on this screen.
		if (owner.audioService.getState() == PlayerState.Paused
				&& owner.progressTicker != null && owner.currentTimeView != null) {
			owner.progressTicker.startBlinking();
			owner.currentTimeView.setVisibility(View.VISIBLE);
		}

		if (owner.playlist != null && owner.audioService != null) {
			Playlist servicePlaylist = owner.audioService.getPlaylist();
			// An absent or empty service playlist is filled from this screen's playlist.
			// Otherwise, when it is the same playlist, the service's instance is adopted so both
			// share one object, and the adapter is switched to it.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				// setPlaylist comes before refresh, so refresh brings playback in line with the
				// playlist just handed over.
				owner.audioService.setPlaylist(owner.playlist);
				owner.audioService.refresh();
				owner.audioService.setAutoResume(Audio25665.isContinuousPlay());
			} else if (owner.playlist.isSamePlaylist(servicePlaylist)) {
				// After this the service's setCurrentIndex and setPlayerState calls change the
				// very object this screen's adapter shows.
				owner.playlist = servicePlaylist;
				owner.audioService.refresh();
				owner.audioService.setAutoResume(Audio25665.isContinuousPlay());

				PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// A list refresh waiting for the service runs now, then the saved list position is
			// restored.
			if (owner.needsListRefresh) {
				owner.populateList(owner.getListView());
				SharedPreferences prefs = owner.getPreferences(Context.MODE_PRIVATE);
				// Both saved values default to 0, so without saved preferences the list opens at
				// its first row.
				owner.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
			}
		}

		// Called last, once the owner's fields and playlist are in their final state.
		Audio25665.onServiceReady(owner);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		owner.bound = false;
	}
}
