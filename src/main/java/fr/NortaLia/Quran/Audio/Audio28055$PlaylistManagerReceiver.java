/*
 * Receives the playlist manager's results for Audio28055 and installs them. A loaded or expanded
 * playlist replaces the activity's list, takes the stored modes, is synced with the service and
 * rebound to the list view. A failed load starts an expansion, and an expansion error stops the
 * progress spinner. The playlist itself comes through the manager's static getCurrentPlaylist
 * rather than the intent, so the broadcast only says which step finished. PLAYLIST_SAVED needs no
 * action.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio28055$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio28055 activity;

	public Audio28055$PlaylistManagerReceiver(Audio28055 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		final Audio28055 theActivity = this.activity;

		if ("fr.NortaLia.Quran.Audio.Audio28055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced, because matches compares against the old
			// list. A service with no playlist counts as playing this one.
			boolean isPlayingPlaylist = theActivity.playerService != null
					&& (theActivity.playerService.getPlaylist() == null || theActivity.playerService
							.getPlaylist().isSamePlaylist(theActivity.playlist));

			RepeatMode repeatMode = theActivity.getRepeatMode();
			PlaylistMode playlistMode = theActivity.getPlaylistMode();

			Playlist filePlaylist = Audio28055_PlaylistManager
					.getCurrentPlaylist();

			// A null result leaves the activity's playlist and views as they were.
			if (filePlaylist != null) {
				theActivity.playlist = filePlaylist;
				// The modes from preferences override whatever modes the loaded file held.
				theActivity.playlist.setRepeatMode(repeatMode);
				theActivity.playlist.setPlaylistMode(playlistMode);
				// syncPlaylist copies the service's current index and player state into the new
				// list before the adapter is rebound, so the rows are built from a list that
				// already carries them.
				theActivity.syncPlaylist(theActivity.playlist);
				theActivity.bindListAdapter(theActivity.getListView());
				theActivity.updateShuffleIndicator(theActivity
						.getPlaylistMode());
				theActivity.updateRepeatIndicator(theActivity.getRepeatMode());
				// The freshly loaded list is written back to the file straight away.
				theActivity.savePlaylistToFile();

				// The flag was taken from the old list, so a service that was on the previous list
				// switches to the new one even if syncPlaylist returned early.
				if (isPlayingPlaylist) {
					theActivity.playerService.setPlaylist(theActivity.playlist);
					theActivity.playerService.refresh();
				}

				theActivity.updateSeekBar();

				// Only this branch restores the blinking label for a paused service; the expanded
				// branch does not.
				if (theActivity.playerService != null
						&& theActivity.isPlayingPlaylist()
						&& theActivity.playerService.getState() == PlayerState.Paused) {
					if (theActivity.progressTicker != null) {
						theActivity.progressTicker.startBlinking();
					}
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.Audio28055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// When no stored playlist could be loaded, it is rebuilt from the resource arrays.
			theActivity.expandPlaylist();
		} else if ("fr.NortaLia.Quran.Audio.Audio28055.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Same steps as PLAYLIST_LOADED, except that nothing is saved here and the seek bar
			// and paused blink are not refreshed. The expand request already asked the manager to
			// save after expanding.
			boolean isPlayingPlaylist = theActivity.playerService != null
					&& (theActivity.playerService.getPlaylist() == null || theActivity.playerService
							.getPlaylist().isSamePlaylist(theActivity.playlist));

			RepeatMode repeatMode = theActivity.getRepeatMode();
			PlaylistMode playlistMode = theActivity.getPlaylistMode();

			Playlist filePlaylist = Audio28055_PlaylistManager
					.getCurrentPlaylist();

			if (filePlaylist != null) {
				theActivity.playlist = filePlaylist;
				theActivity.playlist.setRepeatMode(repeatMode);
				theActivity.playlist.setPlaylistMode(playlistMode);
				theActivity.syncPlaylist(theActivity.playlist);
				theActivity.bindListAdapter(theActivity.getListView());
				theActivity.updateShuffleIndicator(theActivity
						.getPlaylistMode());
				theActivity.updateRepeatIndicator(theActivity.getRepeatMode());

				if (isPlayingPlaylist) {
					theActivity.playerService.setPlaylist(theActivity.playlist);
					theActivity.playerService.refresh();
				}
			}

			// The progress indicator is hidden even when the manager returned no playlist.
			theActivity.hideProgress();
		} else if ("fr.NortaLia.Quran.Audio.Audio28055.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("fr.NortaLia.Quran.Audio.Audio28055.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent
					.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");

			if (statusStr != null) {
				// valueOf throws IllegalArgumentException for an unknown status. Only
				// ERROR_EXPANDING changes the UI.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

				// Every status other than ERROR_EXPANDING leaves the spinner as it is.
				switch (status) {
					case ERROR_EXPANDING :
						theActivity.hideProgress();
						break;
				}
			}
		}
	}
}
