/*
 * Wires Audio27295 to the playback service once bound: stores the service, refreshes the seek bar,
 * shows the paused state if the player is paused, then reconciles playlists. If the service
 * already holds a non-empty playlist that isSamePlaylist matches, the activity and its adapter
 * adopt the service's copy; if the service's playlist is null or empty, the activity's playlist is
 * handed to the service. A different non-empty service playlist is left as it is. onPlaybackReady
 * runs last in every case.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection22 implements ServiceConnection {
    final Audio27295 activity;

    PlaybackServiceConnection22(Audio27295 a) { activity = a; }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioService, or the casts throw
        // ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        activity.updateSeekBar();

        Audio27295.getContinuousPlay();

        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio27295.showPausedState(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio27295.isContinuousPlay());

                    Audio27295.isContinuousPlay();

                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio27295.isContinuousPlay());
            }

            Audio27295.isContinuousPlay();

            // needsPlaybackSync makes the pending sync start before the list scroll is restored.
            if (activity.needsPlaybackSync) {
                Audio27295.startPendingSync(activity);
                Audio27295.restoreListScroll(activity);
            }
        }

        Audio27295.onPlaybackReady(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
