/*
 * Applies results from the playlist manager service to the audio list screen. When a playlist is
 * loaded or expanded, it replaces the activity's playlist and reapplies the stored shuffle and
 * repeat modes. It then hands the list to the playback service and rebuilds the list and
 * indicators; after an expansion it also hides the refresh spinner. A missing saved playlist
 * triggers expansion from resources, and that result arrives here again as PLAYLIST_EXPANDED.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25676$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio25676 activity;

	public Audio25676$PlaylistManagerReceiver(Audio25676 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean activePlayerSync = false;
		String action = intent.getAction();

		if ("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before activity.playlist is replaced: the service is pushed the new list
			// afterwards only if it has no playlist or is playing the screen's old one.
			if (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				activePlayerSync = true;
			}

			// Modes come from shared preferences, so the stored choice wins over whatever the
			// loaded playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist loadedPlaylist = Audio25676_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Only the load path saves here; savePlaylist passes the new list to the manager
				// and starts a SAVE to the same JSON file.
				activity.savePlaylist();

				// A second push after syncServicePlaylist, made only when the service was on this
				// playlist or had none.
				if (activePlayerSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateSeekBar();

				// A paused session resumes blinking the time label, as a live Paused broadcast
				// would.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					if (activity.progressTicker != null) {
						activity.progressTicker.startBlinking();
					}
				}
			}

		} else if ("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no usable saved file, the list is rebuilt from resource arrays; the answer
			// comes back as PLAYLIST_EXPANDED.
			activity.expandPlaylist();

		} else if ("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				activePlayerSync = true;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist expandedPlaylist = Audio25676_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (activePlayerSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// Runs even when the manager returned no playlist, so the spinner does not stay up
			// after an expand reply.
			activity.hideProgressSpinner();

		} else if (!"fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING acts, clearing
				// the spinner that expandPlaylist showed.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

				switch (status) {
				case ERROR_EXPANDING: {
					activity.hideProgressSpinner();
					break;
				} // case ERROR_EXPANDING
				default:
					break;
				}  // switch (status)
			}
		}
	}  // onReceive()
}  // class PlaylistManagerReceiver
