/*
 * Handles the playlist manager's broadcasts for an Audio25665 screen. A loaded or expanded
 * playlist replaces the screen's playlist, takes the stored shuffle and repeat modes, is synced
 * into the audio service and redrawn. A playlist that could not be loaded triggers an expansion
 * instead. The expansion progress indicator is hidden when expansion ends or fails.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25665$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio25665 activity;

	public Audio25665$PlaylistManagerReceiver(Audio25665 activity) {
		super();
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the screen's playlist is replaced, because isSamePlaylist compares
			// against the old one; true when the service holds no playlist or this same one.
			boolean isMyPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));

			// Modes come from preferences, so they override whatever modes the stored playlist
			// carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist loadedPlaylist = Audio25665_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.populateList(activity.getListView());
				activity.updateShuffleIcon(activity
						.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

                // The loaded playlist is written back through the manager with its modes applied.
                activity.savePlaylist();

				// Only a service that was following this playlist, or none, is pointed at the new
				// instance; a service playing another playlist is left alone.
				if (isMyPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateSeekBar();

				// Re-applies the paused blinking, matching what the state broadcast does for
				// Paused.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					if (activity.progressTicker != null) {
						activity.progressTicker.startBlinking();
					}
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved playlist was usable, so the manager is asked to rebuild it from the track
			// resource arrays.
			activity.expandPlaylist();
		} else if ("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean isMyPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist expandedPlaylist = Audio25665_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.populateList(activity.getListView());
				activity.updateShuffleIcon(activity
						.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

				if (isMyPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when getCurrentPlaylist returns null, so the spinner started by
			// expandPlaylist stops in this branch either way.
			activity.hideProgressAction();

		} else if ("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent
					.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (status != null) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect.
				PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideProgressAction();
					break;
				default:
					break;
				}
			}
		}
	}
}
