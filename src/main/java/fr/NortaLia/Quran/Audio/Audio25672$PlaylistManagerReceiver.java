/*
 * Reacts to the playlist manager service's broadcasts for the audio list screen. The manager hands
 * the finished playlist back through the static Audio25672_PlaylistManager.getCurrentPlaylist
 * slot, not through the intent. A load or expand result replaces the screen's playlist, reapplies
 * the stored shuffle and repeat modes and redraws the list. When the service had no playlist or
 * was already on this one, the result is installed on the service too. A failed load falls back to
 * expanding, and the spinner is hidden after an expansion or an expansion error.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25672$PlaylistManagerReceiver extends BroadcastReceiver {

    public Audio25672$PlaylistManagerReceiver(Audio25672 audio)
    {
        activity = audio;
    }

    final Audio25672 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // The modes are read from preferences before the playlist is replaced, so the stored
        // choice overrides whatever modes the loaded playlist carries.
        if("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // This is computed against the old playlist before it is replaced. The service is
            // updated only if it has no playlist or already plays this one, so playback of a
            // different playlist is not taken over.
            boolean updateAudioService
                    = (activity.audioService != null)
                        && ((activity.audioService.getPlaylist() == null)
                            || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            Playlist expandedPlaylist = Audio25672_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.adoptPlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.refreshIndicators();
                // A loaded playlist is saved again at once. The expanded branch below does not
                // save, because the EXPAND request already asks the manager to save after
                // expanding.
                activity.savePlaylist();
                if(updateAudioService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                if(activity.audioService != null) {
                    if(activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                        activity.startTimeBlink();
                    }
                }
            }
        } else if("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved playlist to load, the screen rebuilds the playlist from the track
            // resources.
            activity.expandPlaylist();
        } else if("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            boolean updateAudioService
                    = (activity.audioService != null)
                        && ((activity.audioService.getPlaylist() == null)
                            || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            Playlist expandedPlaylist = Audio25672_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.adoptPlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.refreshIndicators();
                if(updateAudioService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist came back from the expansion.
            activity.hideProgress();
        } else if("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            //nothing to do once the playlist has been saved
        } else if("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status
                    = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
            if(status != null) {
                // valueOf throws for a STATUS value that is not a PlaylistStatus name.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch(playlistStatus) {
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
