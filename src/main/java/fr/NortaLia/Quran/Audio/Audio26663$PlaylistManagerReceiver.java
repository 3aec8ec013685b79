/*
 * Applies the playlist manager service's results to the parent activity. A loaded or expanded
 * playlist replaces the activity's playlist and takes on the repeat and shuffle modes stored in
 * preferences. It is then handed to the audio service, the list adapter and the mode indicators. A
 * failed load falls back to requesting an expansion, and an expansion error only hides the
 * progress indicator. The new playlist is read from Audio26663_PlaylistManager.getCurrentPlaylist,
 * not from the intent, so that static value must hold the result by the time the broadcast
 * arrives.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A concrete receiver for playlist change events broadcast from the {@link Audio26663_PlaylistManager}.
 */
public class Audio26663$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * The parent activity.
	 */
	final Audio26663 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity
	 *           The parent activity.
	 */
	public Audio26663$PlaylistManagerReceiver(Audio26663 activity) {
		super();
		// The activity is held for the receiver's whole registration and supplies every field and
		// helper onReceive uses.
		this.activity = activity;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// This flag starts true and is cleared when the audio service's own playlist must not be
		// replaced by the one just loaded.
		boolean syncPlaylist = true;
		String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// The flag is cleared when no service is connected, or when the service holds a
			// non-null playlist that differs from the screen's. In that case only the screen
			// changes and the service keeps playing what it has.
			if (activity.audioService == null || (activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				syncPlaylist = false;
			}
			
			// The modes are read from preferences before the swap, so the user's stored choices
			// override whatever the saved playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode mode = activity.getPlaylistMode();
			
			Playlist savedPlaylist = Audio26663_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the activity unchanged, including the seek bar and
			// the blink.
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				
				Audio26663.syncServicePlaylist(activity, activity.playlist);
				Audio26663.refreshListAdapter(activity, activity.getListView());
				Audio26663.updateModeIndicators(activity);
				// Only a load writes the playlist back to the file, which persists the modes just
				// applied. The expansion request already asks the manager to save after expanding.
				activity.savePlaylist();

				if (syncPlaylist) {
					// When syncPlaylist is still true, audioService is known to be non-null,
					// because a null service clears the flag above.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.updateSeekBar();
				// If the service is paused on this playlist, the elapsed time blinks again on the
				// reloaded screen.
				if ((activity.audioService != null) && activity.isPlayingPlaylist()
						&& (activity.audioService.getState() == PlayerState.Paused)) {
					Audio26663.startTimeBlink(activity);
				}
			}
		} else if ("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// When the saved file cannot be loaded, the playlist is rebuilt from the resource
			// arrays. expandPlaylist shows progress, which PLAYLIST_EXPANDED or ERROR_EXPANDING
			// later hides.
			activity.expandPlaylist();
		} else if ("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			if (activity.audioService == null || (activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				syncPlaylist = false;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode mode = activity.getPlaylistMode();
			
			Playlist savedPlaylist = Audio26663_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				
				Audio26663.syncServicePlaylist(activity, activity.playlist);
				Audio26663.refreshListAdapter(activity, activity.getListView());
				Audio26663.updateModeIndicators(activity);

				if (syncPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Progress is hidden even when no expanded playlist was found, so the spinner never
			// outlives the request.
			activity.hideProgress();
		} else if ("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent
					.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// The status extra must name a PlaylistStatus constant, because valueOf throws on
				// other text; a missing extra is ignored.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					// Only ERROR_EXPANDING ends the progress indicator; other error statuses leave
					// the screen as it is.
					activity.hideProgress();
					break;

				default:
					break;
				}
			}
		}
	}

}
