/*
 * Binds Audio26663 to the AudioService. On connect it stores the service, updates the seek bar and
 * starts the time blink if playback is paused. It then reconciles playlists: an empty service
 * receives the screen's playlist, and a matching one replaces the screen's copy and the adapter's.
 * A pending sync refreshes and restores the list before onServiceReady. Disconnect only clears
 * serviceBound.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondServiceConnection implements ServiceConnection {

	final Audio26663 audio;

	SecondServiceConnection(Audio26663 audio1) {

		audio = audio1;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname,
			IBinder ibinder) {

		// Throws ClassCastException unless the binder is a ServiceBinder wrapping an AudioService.
		audio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		Audio26663.getContinuousPlay();
		if (audio.audioService.getState() == PlayerState.Paused) {
			Audio26663.startTimeBlink(audio);
		}

		if (audio.playlist != null && audio.audioService != null) {

			Playlist playlist = audio.audioService.getPlaylist();

			if (playlist == null || playlist.size() == 0) {

				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService
						.setAutoResume(Audio26663.isContinuousPlay());

			} else if (audio.playlist.isSamePlaylist(playlist)) {

				// From here on, the screen and the service share the service's Playlist instance.
				audio.playlist = playlist;
				audio.audioService.refresh();
				audio.audioService
						.setAutoResume(Audio26663.isContinuousPlay());
				Audio26663.isContinuousPlay();

				PlaylistAdapter playlistadapter = (PlaylistAdapter) audio.getListAdapter();
				if (playlistadapter != null) {
					playlistadapter.setPlaylist(playlist);
				}
			}

			Audio26663.isContinuousPlay();
			// The sync step runs only when the screen flagged it before binding.
			if (audio.pendingSync) {

				Audio26663.refreshListAdapter(audio, audio.getListView());
				Audio26663.restoreListScroll(audio);
			}
		}
		Audio26663.onServiceReady(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {

		audio.serviceBound = false;
	}
}
