/*
 * Binds the Audio26909 screen to the audio playback service. On connect it stores the service,
 * marks it bound and refreshes the seek bar, then reconciles the screen's playlist with the
 * service's. Disconnect only clears the bound flag and leaves audioService set.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection5
    implements ServiceConnection
{

    final Audio26909 activity;

    AudioServiceConnection5(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The cast expects a ServiceBinder whose getService returns an AudioService; any other
        // binder throws ClassCastException here.
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio26909.getContinuousPlay();
        if(activity.audioService.getState() == PlayerState.Paused)
            Audio26909.showPausedState(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // A null or empty service playlist counts as nothing loaded, so the screen's list is
            // handed over. A different non-empty playlist matches neither branch, so the service
            // keeps its own.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio26909.isContinuousPlay());
            } else
            if(activity.playlist.isSamePlaylist(playlist))
            {
                // Adopting the service's instance makes the screen and the service share one
                // Playlist object from here on, and the adapter is repointed to it.
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio26909.isContinuousPlay());
                Audio26909.isContinuousPlay();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio26909.isContinuousPlay();
            // A sync requested before the service was bound runs now, followed by restoring the
            // list scroll.
            if(activity.playlistSyncPending)
            {
                Audio26909.startPendingSync(activity);
                Audio26909.restoreListScroll(activity);
            }
        }
        Audio26909.updateConnectionState(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceBound = false;
    }
}
