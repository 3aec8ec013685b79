/*
 * Receiver for the playlist manager's answers, registered by the activity in onStart.
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the playlist from the manager's static
 * getPlaylist, put the stored repeat and playlist modes on it, make it the displayed playlist and
 * hand it to the service. Only the loaded branch saves it again and refreshes the seek bar.
 * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING
 * hides the progress indicator.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the activity in sync with the broadcasts of the playlist manager service.
 */
public class Audio25655$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor; every branch reads and writes the activity's state through it.
	 */
	final Audio25655 activity;

	public Audio25655$PlaylistManagerReceiver(Audio25655 anActivity) {
		activity = anActivity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		if("fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The playlist manager loaded a saved version so use it.
			boolean serviceIsNewPlaylist = activity.audioService != null &&
				(activity.audioService.getPlaylist() == null || 
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// serviceIsNewPlaylist above compares against the old displayed playlist, before it is
			// replaced. The modes from preferences override those stored in the loaded file.
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
			// A null result leaves the displayed playlist and the service as they were.
			Playlist pl = Audio25655_PlaylistManager.getPlaylist();
			if(pl != null) {
				activity.playlist = pl;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(savedPlaylistMode);
				// syncServicePlaylist runs before refreshList, so the displayed playlist already
				// carries the service's current index and player state when the rows are drawn.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Saving right after a load rewrites the file with the modes just taken from the
				// preferences.
				activity.savePlaylist();
				// True only with a non-null audioService, so the calls below cannot meet a null
				// service.
				if(serviceIsNewPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// Only a paused session on this playlist starts the blinking; a playing one keeps
				// the steady time that updateSeekBar left.
				if(activity.audioService != null && activity.isPlayingPlaylist()) {
					if(activity.audioService.getState() == PlayerState.Paused) {
						activity.startTimeBlink();
					}
				}
			}
		}
		else if("fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist: the playlist is rebuilt from the track resources instead.
			activity.expandPlaylist();
		}
		else if("fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The same check as in the loaded branch, again taken before the displayed playlist is
			// replaced.
			boolean serviceIsNewPlaylist = activity.audioService != null && 
				(activity.audioService.getPlaylist() == null || 
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
			Playlist pl = Audio25655_PlaylistManager.getPlaylist();
			if(pl != null) {
				activity.playlist = pl;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(savedPlaylistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Unlike the loaded branch, this one neither saves nor refreshes the seek bar;
				// expandPlaylist already asked the manager to save after expanding.
				if(serviceIsNewPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Progress is hidden even when the manager handed over no playlist.
			activity.hideProgress();
		}
		else if("fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do.
		}
		else if("fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if(status != null) {
				// STATUS must hold a PlaylistStatus name. Only ERROR_EXPANDING hides the progress
				// indicator.
				PlaylistStatus error = PlaylistStatus.valueOf(status);
				switch(error) {
				case ERROR_EXPANDING:
					activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
