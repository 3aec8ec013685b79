/*
 * Applies the playlist manager service's results to the screen. A loaded or expanded playlist
 * replaces the screen's list and takes the stored shuffle and repeat modes. It is pushed to the
 * playback service when that service held the old list or no list. A failed load starts an
 * expansion, and an expansion error stops the refresh spinner.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25673$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio25673 activity;

	public Audio25673$PlaylistManagerReceiver(Audio25673 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before the screen's playlist is replaced, so it tells whether the
			// service was following the old list (or had none) and should follow the new one.
			boolean syncWithAudio = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
	    	// The modes come from preferences, so the incoming playlist takes the user's current
	    	// settings over whatever modes it carried.
	    	RepeatMode repeatMode = activity.getRepeatMode();
	    	PlaylistMode shuffleMode = activity.getShuffleMode();
	    	Playlist newPlaylist = Audio25673_PlaylistManager.getCurrentPlaylist();
	    	if (newPlaylist != null) {
	    		activity.playlist = newPlaylist;
	    		activity.playlist.setRepeatMode(repeatMode);
	    		activity.playlist.setPlaylistMode(shuffleMode);
	    		Audio25673.syncPlaylist(activity, activity.playlist);
	    		activity.refreshListAdapter(activity.getListView());
	    		activity.updateIndicators();
	    		// Only the load path saves here; the expand path leaves saving to the
	    		// SAVE_AFTER_EXPANDING request sent by expandPlaylist.
	    		activity.savePlaylist();
	    		if (syncWithAudio) {
	    			activity.audioService.setPlaylist(activity.playlist);
	    			activity.audioService.refresh();
	    		}
		    	activity.updateSeekBar();
		    	if ((activity.audioService != null) && activity.isPlayingPlaylist()) {
		    		if (activity.audioService.getState() == PlayerState.Paused) {
		    			activity.blinkCurrentTime();
		    		}
		    	}
	    	}
		} else if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		// No saved playlist could be read, so it is built again from the resource arrays.
    		activity.expandPlaylist();
		} else if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean syncWithAudio = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
	    	RepeatMode repeatMode = activity.getRepeatMode();
	    	PlaylistMode shuffleMode = activity.getShuffleMode();
	    	Playlist newPlaylist = Audio25673_PlaylistManager.getCurrentPlaylist();
	    	if (newPlaylist != null) {
	    		activity.playlist = newPlaylist;
	    		activity.playlist.setRepeatMode(repeatMode);
	    		activity.playlist.setPlaylistMode(shuffleMode);
	    		Audio25673.syncPlaylist(activity, activity.playlist);
	    		activity.refreshListAdapter(activity.getListView());
	    		activity.updateIndicators();
	    		if (syncWithAudio) {
	    			activity.audioService.setPlaylist(activity.playlist);
	    			activity.audioService.refresh();
	    		}
	    	}
			// The spinner stops even when no playlist came back.
			activity.hideRefreshProgress();
		} else if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
