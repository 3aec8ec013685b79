package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
	final Audio25660 owner;
	
	AudioServiceConnection(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder whose getService() is the AudioService; any other binder fails
		// the cast.
		owner.audioService = (AudioService) ((ServiceBinder) service).getService();
		owner.serviceBound = true;
		owner.updateSeekBar();
		Audio25660.isContinuousPlay();
		
		if (owner.audioService.getState() == PlayerState.Paused) {
			Audio25660.showPausedState(owner);
		}
		
		if (owner.playlist != null
				&& owner.audioService != null)
		{
			Playlist servicePlaylist = owner.audioService.getPlaylist();
			// An absent or empty service playlist is filled from this screen's playlist.
			// Otherwise, when playlist.isSamePlaylist(servicePlaylist) holds, the service's instance is adopted
			// so both share one object, and the adapter is switched to it.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				owner.audioService.setPlaylist(owner.playlist);
				owner.audioService.refresh();
				owner.audioService.setAutoResume(Audio25660.isContinuousPlay());
			} else {
				if (owner.playlist.isSamePlaylist(servicePlaylist)) {
					owner.playlist = servicePlaylist;
					owner.audioService.refresh();
					owner.audioService.setAutoResume(Audio25660.isContinuousPlay());
					Audio25660.isContinuousPlay();
					
					PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
			}
			
			Audio25660.isContinuousPlay();
			
			// Work flagged by pendingRefresh runs only now that the service is bound.
			if (owner.pendingRefresh) {
				Audio25660.startPendingSync(owner);
				Audio25660.restoreListScroll(owner);
			}
		}
		
		Audio25660.onServiceReady(owner);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		owner.serviceBound = false;
	}
}
