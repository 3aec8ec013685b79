/*
 * Applies the playlist manager service's replies to an Audio27230 screen. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED both take the manager's current playlist, reapply the stored repeat and
 * shuffle modes, sync it into the playback service and redisplay it. After a load the playlist is
 * also saved and the seek bar refreshed; after an expansion the refresh spinner is hidden.
 * PLAYLIST_NOT_LOADED starts an expansion instead, and an ERROR whose status is ERROR_EXPANDING
 * hides the spinner.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio27230$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio27230 activity;

    public Audio27230$PlaylistManagerReceiver(Audio27230 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean playingPlaylist = true;
        String action = intent.getAction();
        if("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the screen's playlist is replaced: playingPlaylist stays true only
            // when the service exists and either has no playlist or holds the same playlist as the
            // screen, because && binds tighter than ||.
            if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                playingPlaylist = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist playlist = Audio27230_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                this.activity.playlist = playlist;
                // The stored preference modes override whatever modes the loaded playlist carried.
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                // Called after activity.playlist is replaced, so the identity test inside
                // syncServicePlaylist compares the service's list with the loaded one.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.refreshModeIndicators();
                this.activity.savePlaylist();
                if(playingPlaylist) {
                    // playingPlaylist being true implies audioService is non-null here.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                this.activity.updateSeekBar();
                // A service paused on this playlist gets its blinking time label back after the
                // reload.
                if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.startTimeBlink();
                }
            }
        } else if("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no playlist file could be loaded, the list is rebuilt by expansion from the
            // resource arrays.
            this.activity.expandPlaylist();
        } else {
            if("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                    playingPlaylist = false;
                }

                RepeatMode repeatMode = this.activity.getRepeatMode();
                PlaylistMode playlistMode = this.activity.getPlaylistMode();
                Playlist playlist = Audio27230_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    this.activity.playlist = playlist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setPlaylistMode(playlistMode);
                    this.activity.syncServicePlaylist(this.activity.playlist);
                    this.activity.updateListAdapter(this.activity.getListView());
                    this.activity.refreshModeIndicators();
                    if(playingPlaylist) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }
                }

                // The spinner is hidden even when the manager delivered no playlist.
                this.activity.hideProgressIndicator();
            } else if(!"fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // Enum valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            this.activity.hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
}
