/*
 * Hooks an Audio31341 up to the playback service once it is bound: it stores the service, marks
 * serviceConnected, and refreshes the seek bar and paused display. It then reconciles the two
 * playlists before finishServiceConnect runs. On disconnect only serviceConnected is cleared, and
 * audioService keeps its reference.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionAlt implements ServiceConnection
{
    final Audio31341 activity;
    
    PlaybackServiceConnectionAlt(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder is cast to ServiceBinder, so only a binder of that type works here.
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.serviceConnected = true;
        this.activity.updateSeekBar();
        Audio31341.getContinuousPlay();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio31341.updatePausedState(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            final Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is handed the activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio31341.isContinuousPlay());
            }
            else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio31341.isContinuousPlay());
                Audio31341.isContinuousPlay();
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio31341.isContinuousPlay();
            // Selection and scroll are restored only when pendingSelectionRestore is set and the
            // activity has a playlist.
            if (this.activity.pendingSelectionRestore) {
                Audio31341.restoreSelection(this.activity);
                Audio31341.restoreScrollPosition(this.activity);
            }
        }
        Audio31341.finishServiceConnect(this.activity);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.activity.serviceConnected = false;
    }
}
