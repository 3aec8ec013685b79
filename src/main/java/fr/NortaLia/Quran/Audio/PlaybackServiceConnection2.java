package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2
        implements ServiceConnection {
    PlaybackServiceConnection2(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {

        // This cast only works for a binder handed back within the same process.
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();

        // Reads the screen's option flag after the one-off update above.
        Audio26694.getContinuousPlay();

        boolean isPaused = audio.audioService.getState() == PlayerState.Paused;
        if (isPaused) {
            audio.showPausedState();
        }

        // If the service playlist is null or empty, the local list is pushed to it. If it is this
        // screen's playlist, the service's list is adopted and replaces both the local and adapter
        // lists. Another screen's playlist changes nothing.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist serviceList = audio.audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio26694.isContinuousPlay());
            } else if (audio.playlist.isSamePlaylist(serviceList)) {
                // The service's list is adopted only when it is this screen's playlist; another
                // screen's playlist is left alone.
                audio.playlist = serviceList;
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio26694.isContinuousPlay());
                Audio26694.isContinuousPlay();
                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            Audio26694.isContinuousPlay();
            if (audio.needsListRefresh) {
                audio.startPendingSync();
                audio.restoreListScroll();
            }
        }
        audio.finishServiceSetup();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference.
        audio.serviceBound = false;
    }

    final Audio26694 audio;
}
