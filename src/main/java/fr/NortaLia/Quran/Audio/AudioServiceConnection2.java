/*
 * Connects the activity to the playback service and reconciles their playlists. On connect it
 * stores the service, marks it bound, refreshes the seek bar and paused display, then either
 * adopts the service's playlist when both describe the same list or hands the activity's list to a
 * service that has none. Disconnecting only clears the bound flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection
{
	final Audio25672 audio;

	AudioServiceConnection2(Audio25672 ad)
	{
		this.audio = ad;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder, or this cast throws ClassCastException.
		audio.audioService = (AudioService)((ServiceBinder)service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		Audio25672.getContinuousPlay();

		if(audio.audioService.getState() == PlayerState.Paused)
		{
			Audio25672.showPausedState(audio);
		}

		if(audio.playlist != null && audio.audioService != null)
		{
			Playlist servicePlaylist = audio.audioService.getPlaylist();

			// If the service holds a non-empty playlist that differs from the activity's, neither
			// side's playlist is changed.
			if(servicePlaylist != null && servicePlaylist.size() != 0)
			{
				if(audio.playlist.isSamePlaylist(servicePlaylist))
				{
					// The activity takes the service's own instance, so both work on one object.
					audio.playlist = servicePlaylist;
					audio.audioService.refresh();
					AudioService _tmp = audio.audioService;
					Audio25672 _tmp1 = audio;
					_tmp.setAutoResume(Audio25672.isContinuousPlay());
					
					Audio25672.isContinuousPlay();

					PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else
			{
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				
				AudioService _tmp2 = audio.audioService;
				Audio25672 _tmp3 = audio;
				_tmp2.setAutoResume(Audio25672.isContinuousPlay());
			}
			
			Audio25672.isContinuousPlay();
			
			// This runs only inside the playlist branch, so a null activity playlist skips the
			// pending scroll restore.
			if(audio.pendingInitialScroll)
			{
				Audio25672.startPendingSync(audio);
				Audio25672.restoreListScroll(audio);
			}
		}
		
		Audio25672.onServiceReady(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		audio.serviceBound = false;
	}
}
