package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionSecond
        implements ServiceConnection {
    PlaybackServiceConnectionSecond(Audio26905 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {

        // This cast only works for a binder handed back within the same process.
        audio.mAudioService = (AudioService)((ServiceBinder)service).getService();
        audio.mServiceConnected = true;
        audio.updateSeekBar();

        // Reads the screen's option flag after the one-off update above.
        Audio26905.getContinuousPlay();

        boolean isPaused = audio.mAudioService.getState() == PlayerState.Paused;
        if (isPaused) {
            audio.showPausedState();
        }

        // If the service playlist is null or empty, the local list is pushed to it. If it is
        // non-empty and the same playlist, the service's list wins and replaces both the local and
        // adapter lists. A different playlist changes nothing.
        if (audio.mPlaylist != null && audio.mAudioService != null) {
            Playlist serviceList = audio.mAudioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
                audio.mAudioService.setPlaylist(audio.mPlaylist);
                audio.mAudioService.refresh();
                audio.mAudioService.setAutoResume(Audio26905.isContinuousPlay());
            } else if (audio.mPlaylist.isSamePlaylist(serviceList)) {
                audio.mPlaylist = serviceList;
                audio.mAudioService.refresh();
                audio.mAudioService.setAutoResume(Audio26905.isContinuousPlay());
                Audio26905.isContinuousPlay();
                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            Audio26905.isContinuousPlay();
            if (audio.mNeedsInitialSync) {
                audio.startPendingSync();
                audio.restoreListScroll();
            }
        }
        audio.finishServiceSetup();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference.
        audio.mServiceConnected = false;
    }

    final Audio26905 audio;
}
