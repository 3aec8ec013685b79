/*
 * Binds the Audio25676 screen to a running AudioService. On connect it stores the service,
 * refreshes the seek bar and the paused display, and reconciles the two playlists. If the service
 * has none, the screen's playlist is pushed in. If isSamePlaylist matches, the screen and its
 * adapter switch to the service's instance. A pending initial sync runs before onServiceReady.
 * Disconnect only clears serviceBound and leaves audioService set.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4 implements ServiceConnection
{
	final Audio25676 audio;

	AudioServiceConnection4(Audio25676 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname,
			IBinder ibinder) {
		Playlist playlist;
		// The cast expects a ServiceBinder wrapping an AudioService; any other binder throws
		// ClassCastException.
		audio.audioService = (AudioService) ((ServiceBinder) ibinder)
				.getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		Audio25676.getContinuousPlay();
		if (audio.audioService.getState() == PlayerState.Paused)
			Audio25676.showPausedState(audio);
		if (audio.playlist != null && audio.audioService != null) {

			playlist = audio.audioService.getPlaylist();

			if (playlist == null || playlist.size() == 0) {
				// Playlist not set (or empty) in AudioService
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(Audio25676.isContinuousPlay());

			} else if (audio.playlist.isSamePlaylist(playlist)) {
				// Assume this is actually the same playlist
				audio.playlist = playlist;
				audio.audioService.refresh();
				audio.audioService.setAutoResume(Audio25676.isContinuousPlay());
				Audio25676.isContinuousPlay();
				PlaylistAdapter playlistadapter = (PlaylistAdapter) audio
						.getListAdapter();
				if (playlistadapter != null) {
					// Update playlist in adapter
					playlistadapter.setPlaylist(playlist);
				}
			}

			Audio25676.isContinuousPlay();
			if (audio.needsInitialSync) {

				Audio25676.startPendingSync(audio);
				Audio25676.restoreListScroll(audio);
			}
		}
		Audio25676.onServiceReady(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {

		audio.serviceBound = false;
	}
}
