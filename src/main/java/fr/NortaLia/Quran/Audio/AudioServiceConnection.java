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
		// The binder must be a ServiceBinder whose a() is the AudioService; any other binder fails
		// the cast.
		owner.audioService = (AudioService) ((ServiceBinder) service).a();
		owner.serviceBound = true;
		owner.updateSeekBar();
		Audio25660.access$3900();
		
		if (owner.audioService.u() == PlayerState.Paused) {
			Audio25660.access$6400(owner);
		}
		
		if (owner.playlist != null
				&& owner.audioService != null)
		{
			Playlist servicePlaylist = owner.audioService.t();
			// An absent or empty service playlist is filled from this screen's playlist.
			// Otherwise, when playlist.a(servicePlaylist) holds, the service's instance is adopted
			// so both share one object, and the adapter is switched to it.
			if (servicePlaylist == null || servicePlaylist.c() == 0) {
				owner.audioService.a(owner.playlist);
				owner.audioService.b();
				owner.audioService.c(Audio25660.access$4600());
			} else {
				if (owner.playlist.a(servicePlaylist)) {
					owner.playlist = servicePlaylist;
					owner.audioService.b();
					owner.audioService.c(Audio25660.access$4600());
					Audio25660.access$4600();
					
					PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
					if (adapter != null) adapter.a(servicePlaylist);
				}
			}
			
			Audio25660.access$4600();
			
			// Work flagged by pendingRefresh runs only now that the service is bound.
			if (owner.pendingRefresh) {
				Audio25660.access$7200(owner);
				Audio25660.access$7300(owner);
			}
		}
		
		Audio25660.access$6700(owner);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		owner.serviceBound = false;
	}
}
