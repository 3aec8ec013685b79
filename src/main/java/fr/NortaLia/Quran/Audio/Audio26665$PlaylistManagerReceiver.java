package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class for handling playlist manager service broadcasts.
 */
public class Audio26665$PlaylistManagerReceiver extends BroadcastReceiver {

    /** Outer this activity. */
    final Audio26665 activity;

	/**
	 * Registered in onStart and unregistered in onStop; handles the load, expand and error results
	 * for this activity's list.
	 */
	public Audio26665$PlaylistManagerReceiver(final Audio26665 parentActivity) {
        super();
        this.activity = parentActivity;
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // updateService is computed before activity.playlist is replaced, so it compares the service
        // list with the old list, not the loaded one.
        if ("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Hand the new playlist to the service if it has none or is playing this playlist.
            boolean updateService = (activity.audioService != null) &&
                (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // Read the saved modes.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getPlaylistMode();

            // Load the result.
            Playlist playlist = Audio26665_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the current list and UI unchanged.
            if (playlist != null) {

                // Set the new playlist.
                activity.playlist = playlist;
                // The user's stored modes replace whatever modes the loaded list carried.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                // Merge the new playlist with the previous one.
                Audio26665.mergePlaylist(activity, activity.playlist);

                // Point the list view to the specified items.
                activity.refreshListAdapter(activity.getListView());

                // Update all the appropriate indicators.
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Save the new list.
                activity.savePlaylist();

                // Only a service with no list, or one already playing this list, receives the new
                // one; a service on another list is left alone.
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updatePlaybackUi();

                // Pause the ticker if the player is paused.
                if (activity.audioService != null &&
                        activity.isPlaylistActive() &&
                        activity.audioService.getState() == PlayerState.Paused) {

                    // Pauses the ticker to match a paused player, as the Paused state broadcast
                    // does.
                    if (activity.progressTicker != null) {
                    	activity.progressTicker.startBlinking();
                    }
                }
            }
        } else if ("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // The saved playlist wasn't loaded so expand the current list.
            activity.expandPlaylist();
        } else if ("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Hand the new playlist to the service if it has none or is playing this playlist.
            boolean updateService = (activity.audioService != null) &&
                (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // Read the saved modes.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getPlaylistMode();

            // Load the result.
            Playlist playlist = Audio26665_PlaylistManager.getCurrentPlaylist();
            // Unlike the load path, the expanded list is not saved again here and the seek bar is
            // not refreshed.
            if (playlist != null) {

                // Set the new playlist.
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                // Merge the new playlist with the previous one.
                Audio26665.mergePlaylist(activity, activity.playlist);

                // Point the list view to the specified items.
                activity.refreshListAdapter(activity.getListView());

                // Update all the appropriate indicators.
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // Hide the progress indicator.
            activity.hideProgress();
        } else if ("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            // Nothing to do once the playlist is saved.
        } else if ("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusString = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
            if (statusString != null) {

                // STATUS must be a PlaylistStatus constant name. Only ERROR_EXPANDING is handled,
                // since it ends the progress shown by expandPlaylist.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {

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
