/*
 * Connects the activity to the player service: it stores the service, marks it bound, refreshes
 * the seek bar and shows the paused state if needed, then reconciles playlists. A service with an
 * empty playlist receives the activity's playlist. A service holding the same playlist lends its
 * instance to the activity and the adapter, so both share one object. A different playlist is left
 * alone. Deferred list work then runs, and onServiceReady always finishes the connection.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2
	implements ServiceConnection
{

	PlayerServiceConnection2(Audio25657 activity1)
	{
		activity = activity1;
	}

	@Override
	public final void onServiceConnected(ComponentName classname, IBinder ibinder)
	{
		activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio25657.getContinuousPlay();
		if(activity.audioService.getState() == PlayerState.Paused)
            Audio25657.showPausedState(activity);
		// Reconciling needs the activity's playlist; without one, only onServiceReady runs.
		if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            if(playlist == null || playlist.size() == 0)
            {
                // An empty service takes the activity's playlist, refreshes, and sets auto-resume
                // from the continuous-play setting.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio25657.isContinuousPlay());
            } else
            if(activity.playlist.isSamePlaylist(playlist))
            {
                // After this, changes the service makes to its playlist are visible to the
                // activity and the list.
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio25657.isContinuousPlay());
                Audio25657.isContinuousPlay();
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Audio25657.isContinuousPlay();
            // List sync and scroll restore are held back until the service is available and run
            // here when pending.
            if(activity.pendingListRefresh)
            {
            	Audio25657.startPendingSync(activity);
            	Audio25657.restoreListScroll(activity);
            }
        }
		Audio25657.onServiceReady(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName classname)
	{
		// Only the flag is cleared; audioService keeps its last value, so a non-null audioService
		// does not by itself mean the service is bound.
		activity.serviceBound = false;
	}
	
	final Audio25657 activity;
}
