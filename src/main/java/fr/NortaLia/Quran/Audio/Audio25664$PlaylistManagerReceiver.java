/*
 * Handles the playlist manager's broadcasts for an Audio25664 screen. A loaded or expanded list,
 * read from the manager's static current playlist, replaces the screen's list, gets the stored
 * repeat and shuffle modes, is synced to the playback service and redrawn; a failed load starts an
 * expansion instead. The end of an expansion and an expansion error both hide the refresh spinner.
 * The list is sent to the service a second time only if the service was bound and held no list or
 * the same one before the swap.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25664$PlaylistManagerReceiver
		extends BroadcastReceiver {
	final Audio25664 activity;

	public Audio25664$PlaylistManagerReceiver(Audio25664 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean sendToService = true;
		final String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Java binds && tighter than ||, so sending is skipped when the service is unbound or
			// already holds a different non-null list; this is decided before activity.playlist is
			// replaced.
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				sendToService = false;
			}

			// Modes come from the stored preferences, not from the new list, so the mode the user
			// last chose is put on whatever list arrives.
			RepeatMode currentRepeatMode = activity.getRepeatMode();
			PlaylistMode currentPlaylistMode
					= activity.getShuffleMode();

			// The broadcast carries no list; the manager's static slot is read, and a null slot
			// leaves the screen unchanged.
			Playlist tempPlaylist
					= Audio25664_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(currentRepeatMode);
				activity.playlist.setPlaylistMode(currentPlaylistMode);
				Audio25664.syncServicePlaylist(activity, activity.playlist);
				Audio25664.refreshPlaylistView(activity, activity.getListView());
				Audio25664.updateModeIndicators(activity);
				// Only a load writes the list back to the file; an expansion was already requested
				// with SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				// sendToService still true implies audioService was non-null when checked.
				if (sendToService) {
					activity.audioService.setPlaylist(
							activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// A list loaded while the service is paused on it gets the blinking time label, as
				// after a pause broadcast.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState()
						== PlayerState.Paused) {
					Audio25664.startTimeBlink(activity);
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A missing saved list falls back to expanding the list from the resource arrays.
			activity.expandPlaylist();
		} else if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				sendToService = false;
			}

			RepeatMode currentRepeatMode = activity.getRepeatMode();
			PlaylistMode currentPlaylistMode
					= activity.getShuffleMode();

			Playlist tempPlaylist
					= Audio25664_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(currentRepeatMode);
				activity.playlist.setPlaylistMode(currentPlaylistMode);
				Audio25664.syncServicePlaylist(activity, activity.playlist);
				Audio25664.refreshPlaylistView(activity, activity.getListView());
				Audio25664.updateModeIndicators(activity);
				if (sendToService) {
					activity.audioService.setPlaylist(
							activity.playlist);
					activity.audioService.refresh();
				}
			}

			// Runs even when the slot is null, so the spinner shown by expandPlaylist stops in
			// this branch either way.
			activity.hideProgressAction();
		} else if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusCode
					= intent.getStringExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (statusCode != null) {
				// The status extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect, stopping the spinner.
				PlaylistStatus status
						= PlaylistStatus.valueOf(statusCode);
				switch (status) {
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
