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
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceConnected = true;
        audio.updateSeekBar();

        // Stops the periodic seek-bar refresh after the one-off update above.
        Audio26905.cancelSeekUpdates();

        boolean wasPausedOnDisconnect = audio.audioService.getState() == PlayerState.Paused;
        if (wasPausedOnDisconnect) {
            audio.resumeFromPause();
        }

        // If the service playlist is null or empty, the local list is pushed to it. If it is
        // non-empty and different, the service's list wins and replaces both the local and adapter
        // lists. Equal lists change nothing.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist serviceList = audio.audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.syncPlaylist();
                audio.audioService.setMode(Audio26905.getDefaultRepeatMode());
            } else if (audio.playlist.isDifferentFrom(serviceList)) {
                audio.playlist = serviceList;
                audio.audioService.syncPlaylist();
                audio.audioService.setMode(Audio26905.getDefaultRepeatMode());
                Audio26905.getDefaultRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            Audio26905.getDefaultRepeatMode();
            if (audio.needsInitialSync) {
                audio.loadPlaylistItems();
                audio.refreshPlaylistUi();
            }
        }
        audio.finishServiceSetup();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference.
        audio.serviceConnected = false;
    }

    final Audio26905 audio;
}
