/*
 * Applies the playlist manager's results to the activity; onStart registers it and onStop
 * unregisters it. A loaded or expanded playlist taken from
 * Audio31341_PlaylistManager.getCurrentPlaylist() replaces the activity's playlist and takes the
 * repeat and shuffle modes stored in preferences. It is then applied to the list and indicators,
 * and it is pushed to the service when the service held the old playlist or none. A failed load
 * starts an expansion, and both expansion success and an expansion error hide the progress
 * spinner.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio31341$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio31341 activity;

	public Audio31341$PlaylistManagerReceiver(final Audio31341 a) {
		super();
		activity = a;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if ("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before the swap, against the old playlist, and a null getPlaylist() counts as
			// true. With no bound service it stays false, which also guards the audioService calls
			// further down.
			boolean sendToService = false;
			if (activity.audioService != null) {
				Playlist tempPlaylist = activity.audioService.getPlaylist();
				
				if (tempPlaylist != null) {
					sendToService = tempPlaylist.isSamePlaylist(activity.playlist);
				} else {
					sendToService = true;
				}
			}
			// Modes are read from preferences before the swap, so the stored choices override
			// whatever the loaded playlist carries.
			final RepeatMode oldRepeatMode = activity.getRepeatMode();
			final PlaylistMode oldPlaylistMode = activity.getShuffleMode();
			final Playlist tempPlaylist = Audio31341_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the list, indicators and service unchanged.
			if (tempPlaylist != null) {
				// Update local playlist
				activity.playlist = tempPlaylist;
					
				activity.playlist.setRepeatMode(oldRepeatMode);
				// Update local playlist to match current preferences
				activity.playlist.setPlaylistMode(oldPlaylistMode);

				activity.applyPlaylist(activity.playlist);
					
				activity.refreshList(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
					
				// Only the loaded path saves here, because expansion requests already ask the
				// manager to save after expanding.
				activity.savePlaylist();
					
				if (sendToService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
					
				activity.updateSeekBar();
					
				// Update play/pause indicator
				if (activity.audioService != null) {
					// A paused service holding this playlist gets the blinking time label, as a
					// Paused broadcast would give.
					if (activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
						if (activity.progressAnimator != null) {
							activity.progressAnimator.startBlinking();
						}
					}
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist builds a fresh playlist from the track resource arrays, starts the
			// manager's expansion and shows the spinner, which the EXPANDED and ERROR_EXPANDING
			// branches below hide.
			activity.expandPlaylist();
		} else if ("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same steps as the loaded branch, but without the save, seek bar and pause-blink
			// updates.
			boolean sendToService = false;
			if (activity.audioService != null) {
				Playlist tempPlaylist = activity.audioService.getPlaylist();
				
				if (tempPlaylist != null) {
					sendToService = tempPlaylist.isSamePlaylist(activity.playlist);
				} else {
					sendToService = true;
				}
			}
			final RepeatMode oldRepeatMode = activity.getRepeatMode();
			final PlaylistMode oldPlaylistMode = activity.getShuffleMode();
			final Playlist tempPlaylist = Audio31341_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				// Update local playlist
				activity.playlist = tempPlaylist;
					
				activity.playlist.setRepeatMode(oldRepeatMode);
						
				// Update local playlist to match current preferences
				activity.playlist.setPlaylistMode(oldPlaylistMode);

				activity.applyPlaylist(activity.playlist);
					
				activity.refreshList(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
					
				if (sendToService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// The spinner is hidden even when no playlist came back.
			activity.hideProgressIndicator();
			
		} else if ("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusString = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// An unknown status name makes valueOf throw. Only ERROR_EXPANDING hides the
				// spinner, and other errors change nothing here.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
						break;
				}
			}
		}		
	}
}
