/*
 * Handles the playlist manager service's broadcasts for the list screen. After a load or an
 * expansion, it takes the manager's current playlist, puts the stored repeat and shuffle modes
 * back on it, applies it to the screen and the service, and redraws the list and the mode
 * indicators. When a load finds nothing, it starts an expansion. An expansion result, or an error
 * with the ERROR_EXPANDING status, hides the refresh spinner. The service is handed the new list
 * directly only when it had no list or was already playing the same list as the screen.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26694$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio26694 activity;
	
	public Audio26694$PlaylistManagerReceiver(Audio26694 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean updateService;
		if ("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			RepeatMode repeatMode;
			PlaylistMode playlistMode;
			Playlist pl;
			// Decided before activity.playlist is replaced, so the comparison uses the screen's
			// old list. When the service is playing an unrelated list, updateService stays false.
			if (this.activity.audioService == null
					|| (this.activity.audioService.getPlaylist() != null && !this.activity.audioService
							.getPlaylist().isSamePlaylist(
									this.activity.playlist))) {
				updateService = false;
			} else {
				updateService = true;
			}
			// The modes come from the stored preferences, which override whatever modes the loaded
			// file carried.
			repeatMode = this.activity.getRepeatMode();
			playlistMode = this.activity.getPlaylistMode();
			pl = Audio26694_PlaylistManager
					.getCurrentPlaylist();
			// If the manager holds no playlist, the screen keeps its current list unchanged.
			if (pl != null) {
				this.activity.playlist = pl;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				Audio26694.applyPlaylist(this.activity,
						this.activity.playlist);
				this.activity
						.refreshListView(this.activity.getListView());
				Audio26694.refreshModeIndicators(this.activity);
				// Only the load path saves here. The expand request already asks the manager to
				// save after expanding.
				this.activity.savePlaylist();
				if (updateService) {
					this.activity.audioService
							.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
				this.activity.updateSeekBar();
				// If the loaded list is the one paused in the service, the time label starts
				// blinking again as it does after a pause.
				if (this.activity.audioService != null
						&& this.activity.isPlayingPlaylist()
						&& this.activity.audioService.getState() == PlayerState.Paused) {
					Audio26694.startTimeBlink(this.activity);
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved list was found, so the list is rebuilt from the resource arrays.
			this.activity.expandPlaylist();
		} else if ("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			RepeatMode repeatMode;
			PlaylistMode playlistMode;
			Playlist pl;
			if (this.activity.audioService == null
					|| (this.activity.audioService.getPlaylist() != null && !this.activity.audioService
							.getPlaylist().isSamePlaylist(
									this.activity.playlist))) {
				updateService = false;
			} else {
				updateService = true;
			}
			repeatMode = this.activity.getRepeatMode();
			playlistMode = this.activity.getPlaylistMode();
			pl = Audio26694_PlaylistManager
					.getCurrentPlaylist();
			if (pl != null) {
				this.activity.playlist = pl;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				Audio26694.applyPlaylist(this.activity,
						this.activity.playlist);
				this.activity
						.refreshListView(this.activity.getListView());
				Audio26694.refreshModeIndicators(this.activity);
				if (updateService) {
					this.activity.audioService
							.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
			}
			// The spinner is hidden whether or not the manager produced a playlist.
			this.activity.hideRefreshProgress();
		} else if (!"fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
			String statusString = intent
					.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws if the status string is not a PlaylistStatus name.
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
