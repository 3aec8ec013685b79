/*
 * Applies the playlist-manager service's results to the Audio26905 screen. A loaded or expanded
 * playlist is taken from the manager's static current playlist and given the stored repeat and
 * shuffle modes. It then becomes the screen's playlist and is handed to the playback service, and
 * the list and indicators are refreshed; only the loaded case also saves it and updates the seek
 * bar. A failed load starts an expansion, whose result comes back here as PLAYLIST_EXPANDED, and
 * the refresh spinner is hidden when an expansion ends or fails.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26905$PlaylistManagerReceiver extends BroadcastReceiver {
    
    final Audio26905 activity;
    
    public Audio26905$PlaylistManagerReceiver (
            final Audio26905 activity) {
        this.activity = activity;
    }
    
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // wantFinalSync ends false when there is no service or the service holds some other
        // playlist. The final setPlaylist therefore only overwrites a service playlist that is
        // empty or already this one.
        boolean wantFinalSync = true;
        final String action = intent.getAction();
        if ("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            if (activity.mAudioService == null
                    || activity.mAudioService.getPlaylist() != null
                    && !activity.mAudioService.getPlaylist().isSamePlaylist(activity.mPlaylist)) {
                wantFinalSync = false;
            }
            
            // Apply the saved repeat and shuffle modes to the loaded playlist
            final RepeatMode prevRepeatMode = activity.getRepeatMode();
            // Both modes are read before mPlaylist is replaced, because getRepeatMode and
            // getShuffleMode fall back on mPlaylist.
            final PlaylistMode prevShuffleMode = activity.getShuffleMode();
            final Playlist playlist = Audio26905_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the screen's playlist and controls as they were.
            if (playlist != null) {
                activity.mPlaylist = playlist;
                activity.mPlaylist.setRepeatMode(prevRepeatMode);
                activity.mPlaylist.setPlaylistMode(prevShuffleMode);
                activity.syncServicePlaylist(activity.mPlaylist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                activity.savePlaylist();
                // A true wantFinalSync implies mAudioService is non-null, so the calls below need
                // no check.
                if (wantFinalSync) {
                    activity.mAudioService.setPlaylist(activity.mPlaylist);
                    activity.mAudioService.refresh();
                }
                activity.updateSeekBar();
                // A service already paused on this playlist gets the blinking time label that a
                // pause would have started.
                if (activity.mAudioService != null &&
                        activity.isPlayingCurrentPlaylist() &&
                        activity.mAudioService.getState() 
                                == PlayerState.Paused) {
                    if (activity.mUpdateTimer != null) {
                        activity.mUpdateTimer.startBlinking();
                    }
                }
            }
        } else if ("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // The expansion rebuilds the playlist from resources and reports back with
            // PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            if (activity.mAudioService == null
                    || activity.mAudioService.getPlaylist() != null
                    && !activity.mAudioService.getPlaylist().isSamePlaylist(activity.mPlaylist)) {
                wantFinalSync = false;
            }
            // Same steps as the loaded case but without savePlaylist, because expandPlaylist
            // already asks the manager to save after expanding.
            final RepeatMode prevRepeatMode = activity.getRepeatMode();
            final PlaylistMode prevShuffleMode = activity.getShuffleMode();
            final Playlist playlist = Audio26905_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.mPlaylist = playlist;
                activity.mPlaylist.setRepeatMode(prevRepeatMode);
                activity.mPlaylist.setPlaylistMode(prevShuffleMode);
                activity.syncServicePlaylist(activity.mPlaylist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (wantFinalSync) {
                    activity.mAudioService.setPlaylist(activity.mPlaylist);
                    activity.mAudioService.refresh();
                }
            }
            // The spinner goes away even when no playlist came back.
            activity.hideRefreshProgress();
        } else if ("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            final String message = intent
                    .getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
            if (message != null) {
                // valueOf throws for a status name it does not know. Only ERROR_EXPANDING changes
                // anything, by ending the spinner.
                final PlaylistStatus status = 
                        PlaylistStatus.valueOf(message);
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
