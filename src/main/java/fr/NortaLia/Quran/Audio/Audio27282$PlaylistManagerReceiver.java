/*
 * Applies playlist manager results to the screen. A loaded or expanded playlist is read from
 * Audio27282_PlaylistManager's current playlist and given the repeat and shuffle modes from
 * preferences. It is then synced with the playback service, shown in the list, and pushed to the
 * service when the service was on this playlist. A failed load falls back to expanding, and both
 * the end of an expand and an expand error hide the refresh spinner.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio27282$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio27282 activity;

    public Audio27282$PlaylistManagerReceiver(Audio27282 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced, so it compares the service against the
            // old list. A bound service holding no playlist counts as true, so the new list is
            // handed to it.
            boolean playingPlaylist = activity.audioService == null
                    ? false
                    : (activity.audioService.getPlaylist() != null
                    ? activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)
                    : true);
            // The modes come from the stored preferences, so the user's stored choice overrides
            // any modes the loaded playlist carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio27282_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncPlayerPlaylist runs before the list is redrawn, so the current index it
                // copies from the service is what the list shows.
                activity.syncPlayerPlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only a load writes the playlist back here; after an expand the manager saves it,
                // as expandPlaylist asks with SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (playingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();

                if (activity.audioService != null) {
                    // A paused service gets the blinking time label, the same cue that a pause
                    // broadcast gives.
                    if (activity.isPlayingPlaylist()
                            && activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.progressTimer != null) {
                            activity.progressTimer.startBlinking();
                        }
                    }
                }
            }
        } else if ("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With nothing to load, the playlist is rebuilt by expanding, which ends in a
            // PLAYLIST_EXPANDED broadcast handled below.
            activity.expandPlaylist();
        } else if ("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingPlaylist = activity.audioService == null
                    ? false
                    : (activity.audioService.getPlaylist() != null
                    ? activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)
                    : true);
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio27282_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncPlayerPlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (playingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // only clear the progress when we expand the playlist, not
            // when we load it
            activity.hideRefreshProgress();
        } else if ("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING changes
            // anything: it clears the spinner that expandPlaylist started.
            String statusName = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
            if (statusName != null) {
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
