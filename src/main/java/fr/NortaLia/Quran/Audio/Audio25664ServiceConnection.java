/*
 * Binds the owner to the playback service and reconciles playlists once connected. It stores the
 * service, sets serviceBound, refreshes the seek bar and paused display, then either hands the
 * owner's playlist to a service with an empty playlist or, when the service already holds the same
 * playlist, adopts the service's instance and points the adapter at it. A pending sync starts
 * afterwards when needsSync is set, and onServiceReady runs at the end of each connect.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25664ServiceConnection implements ServiceConnection {
    final Audio25664 owner;

    Audio25664ServiceConnection(Audio25664 audio) {
        owner = audio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        owner.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        owner.serviceBound = true;
        owner.updateSeekBar();
        Audio25664.getContinuousPlay();
        if (owner.audioService.getState() == PlayerState.Paused)
            Audio25664.showPausedState(owner);
        if (owner.playlist != null && owner.audioService != null) {
            Playlist playlist = owner.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.refresh();
                owner.audioService.setAutoResume(owner.isContinuousPlay());
            } else
            if (owner.playlist.isSamePlaylist(playlist)) {
                owner.playlist = playlist;
                owner.audioService.refresh();
                owner.audioService.setAutoResume(owner.isContinuousPlay());
                owner.isContinuousPlay();
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            owner.isContinuousPlay();
            if (owner.needsSync) {
                Audio25664.startPendingSync(owner);
                Audio25664.restoreListScroll(owner);
            }
        }
        Audio25664.onServiceReady(owner);
    }

    public final void onServiceDisconnected(ComponentName component) {
        owner.serviceBound = false;
    }
}
