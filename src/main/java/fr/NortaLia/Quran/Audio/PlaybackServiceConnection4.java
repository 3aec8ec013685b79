/*
 * Hooks an Audio28287 up to the playback service once it is bound: it stores the service, marks it
 * bound, and refreshes the seek bar and paused display. It then reconciles the two playlists
 * before finishServiceConnect runs. On disconnect only serviceBound is cleared, and audioService
 * keeps its reference.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4 implements ServiceConnection
{
    final Audio28287 activity;
    
    PlaybackServiceConnection4(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder is cast to ServiceBinder, so only a binder of that type works here.
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        Audio28287.getContinuousPlay();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio28287.updatePausedState(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            final Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is handed the activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio28287.isContinuousPlay());
            }
            else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio28287.isContinuousPlay());
                Audio28287.isContinuousPlay();
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio28287.isContinuousPlay();
            // Selection and scroll are restored only when needsInitialScroll is set and the
            // activity has a playlist.
            if (this.activity.needsInitialScroll) {
                Audio28287.restoreSelection(this.activity);
                Audio28287.restoreScrollPosition(this.activity);
            }
        }
        Audio28287.finishServiceConnect(this.activity);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.activity.serviceBound = false;
    }
}
