/*
 * Handles the playlist manager service's broadcasts for the audio screen. A loaded or expanded
 * playlist replaces the screen's playlist, takes on the shuffle and repeat modes stored in
 * preferences, is synced to the playback service and rebound to the list. A load that fails
 * triggers an expansion from the resource arrays, and the expansion's result comes back here as
 * PLAYLIST_EXPANDED. An expansion error clears the progress indicator in the action bar. The
 * playlist itself travels through the manager's static current playlist, not through the intent.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26909$PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * Screen whose playlist, service handle and indicators each branch updates.
	 */
	final Audio26909 activity;
	
	public Audio26909$PlaylistManagerReceiver(Audio26909 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The manager has read the saved playlist file.
		if ("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
	        // Computed before the screen's playlist is replaced, so the service is compared with
	        // the old playlist. It is pushed again below only when it had no playlist or was
	        // already playing this one.
	        boolean updateService = activity.audioService != null &&
	        	(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	        RepeatMode repeatMode = activity.getRepeatMode();
	        PlaylistMode playlistMode = activity.getShuffleMode();
			// The new playlist is read from the manager's static slot; when it is null the screen
			// keeps its current playlist and state.
			Playlist loadedPlaylist = Audio26909_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
	            // The stored modes override whatever the saved playlist carried, so the shuffle
	            // and repeat choices survive a reload.
	            activity.playlist = loadedPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(playlistMode);
	            
				// Carries the service's current track index and player state onto the new playlist
				// before the list is rebound, so the rows mark the right track.
				activity.syncServicePlaylist(activity.playlist);
				
				activity.bindListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
	            
	            // save the loaded list
	            activity.savePlaylist();
	            
	            // syncServicePlaylist has already handed the playlist over while a service exists;
	            // this repeats the hand-over and refresh only in the case computed above.
	            if (updateService)
	            {
	            	activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.refresh();
	            }

	            // After a reload into a paused service, the label starts blinking again as it does
	            // after a pause broadcast.
	            activity.updateSeekBar();
	            if (activity.audioService != null && activity.isPlayingPlaylist())
	            {
		            if (activity.audioService.getState() == PlayerState.Paused)
		            {
						if (activity.progressTicker != null)
						{
							activity.progressTicker.startBlinking();
						}
		            }
	            }
			}
		}
		else if ("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No usable saved playlist, so it is rebuilt from the resource arrays; the result
			// arrives later as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		}
		else if ("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
	        // Same steps as the loaded branch, without a save here: expandPlaylist already asks
	        // the manager to save after expanding.
	        boolean updateService = activity.audioService != null &&
	        	(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	        RepeatMode repeatMode = activity.getRepeatMode();
	        PlaylistMode playlistMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio26909_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
	            activity.playlist = loadedPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(playlistMode);
	            
				activity.syncServicePlaylist(activity.playlist);
				
				activity.bindListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
	            
	            if (updateService)
	            {
	            	activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.refresh();
	            }
		    }

			// Runs even when no playlist came back, so the spinner never stays after an expansion
			// finishes.
			activity.hideProgressIndicator();
		}
		else if ("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// nothing to do once the playlist is saved
		}
		else if ("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusValue = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (statusValue != null)
			{
				// valueOf throws on an unknown status name; a missing status is skipped by the
				// null check above.
				PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

				switch (status)
				{
					case ERROR_EXPANDING:
					{
						activity.hideProgressIndicator();
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}
}
