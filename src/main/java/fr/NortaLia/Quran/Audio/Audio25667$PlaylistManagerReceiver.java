/*
 * Reacts to the playlist manager's broadcasts for Audio25667. A loaded or expanded playlist
 * replaces the activity's playlist, takes the saved repeat and shuffle modes, is rebound to the
 * list and indicators, and is handed to the service when the service had no playlist or held the
 * old one. A not-loaded result asks the activity to expand the playlist instead, and an error only
 * hides the progress spinner when expansion failed.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity and its bound service.
 */
public class Audio25667$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor; the handlers read and replace fields on this activity directly.
     */
    final Audio25667 activity;
    
    public Audio25667$PlaylistManagerReceiver(Audio25667 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Actions are matched with equals on fixed strings; PLAYLIST_SAVED and unknown actions
        // fall through with no effect.
        if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it reflects whether the service
            // had no playlist or was on the old one.
            final boolean sendToService = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            // Modes are read from preferences and applied to the loaded playlist, so the saved
            // settings win over those stored in the file.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // The manager hands the playlist over through a static getter, so this reads whatever
            // it holds now, not data carried in the intent.
            Playlist newPlaylist =
                    Audio25667_PlaylistManager.getCurrentPlaylist();
            // With no playlist from the manager nothing changes. Otherwise the loaded playlist is
            // bound, written back through savePlaylist, and pushed to the service.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                // Both modes are set before the playlist is passed on, so every later step sees
                // them.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Assign the new playlist.
                activity.reassignServicePlaylist(activity.playlist);
                
                // Update the UI.
                activity.bindPlaylistAdapter(activity.getListView());
                // The indicators read the activity's modes again rather than the playlist's.
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Save the playlist.
                activity.savePlaylist();
                // A true sendToService implies audioService was non-null when it was computed.
                if (sendToService) {
                    // setPlaylist comes before refresh so the service refreshes with the new list.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // This runs whether or not the service took the playlist.
                activity.updatePlaybackUi();
                // A paused service has no moving position, so the time label starts blinking after the
                // refresh.
                if (activity.audioService != null &&
                        activity.isPlayingPlaylist() &&
                        activity.audioService.getState() ==
                            PlayerState.Paused) {
                    if (activity.progressTicker != null) {
                        activity.progressTicker.startBlinking();
                    }
                }
            }
        } else if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist.
            activity.expandPlaylist();
        } else if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Load the playlist.
            final boolean sendToService = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            // The same sequence as PLAYLIST_LOADED, except that the playlist is not saved, the
            // playback UI is not refreshed, no blinking is started, and the progress is hidden at
            // the end.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist =
                    Audio25667_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                
                // Set the current track to the same current track.
                activity.reassignServicePlaylist(activity.playlist);
                
                // Update the shuffle status for this activity.
                activity.bindPlaylistAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // As in the loaded branch, sendToService was computed against the playlist held
                // before the swap.
                if (sendToService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Progress is hidden even when the manager has no playlist to hand over.
            activity.hideProgress();
        } else if (!"fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra(
                    "fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
            // A missing STATUS extra leaves the spinner showing.
            if (status != null) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect here, hiding the spinner.
                final PlaylistStatus playlistStatus =
                    PlaylistStatus.valueOf(status);
                // Every status other than ERROR_EXPANDING is ignored.
                switch (playlistStatus) {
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
