package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection implementation for player service.
 *
 */
final class PlayerServiceConnection3 implements ServiceConnection {
	final Audio28055 activity;
	
	PlayerServiceConnection3(Audio28055 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder holding an AudioService, or these casts throw.
		activity.playerService = (AudioService) ((ServiceBinder)service).getService();
		activity.playerServiceBound = true;
		
		activity.updateSeekBar();
		Audio28055.getContinuousPlay();
		
		if (activity.playerService.getState() == PlayerState.Paused) {
			Audio28055.showPausedState(activity);
		}
		
        
		if (activity.playlist != null && activity.playerService != null) {
        	// Use service playlist as primary playlist reference.  See if host
        	// playlist is the same playlist, if so use the service playlist
        	// moving forward.
        	
        	Playlist servicePlaylist = activity.playerService.getPlaylist();
        	
        	// A missing or empty service playlist is replaced with ours and reloaded.
        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
        		// Load this playlist into the service.
        		activity.playerService.setPlaylist(activity.playlist);
        		
        		activity.playerService.refresh();
        		activity.playerService.setAutoResume(Audio28055.isContinuousPlay());
        	}
        	else {
	        	
        		// If the playlists differ, each side keeps its own and the service playlist is
        		// left untouched.
        		boolean usePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
        		
	        	if (usePlaylist) {
	        		// The playlists we're using are the same, use the playlist
	        		// in the service moving forward.
	        		activity.playlist = servicePlaylist;
	        		
	        		activity.playerService.refresh();
	        		activity.playerService.setAutoResume(Audio28055.isContinuousPlay());
	        		Audio28055.isContinuousPlay();
	        		
	        		PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
	        		if (adapter != null) {
	        			// The adapter is pointed at the adopted instance so rows match
	        			// activity.playlist.
	        			adapter.setPlaylist(servicePlaylist);
	        		}
	        	}
        	}
        	
        	Audio28055.isContinuousPlay();
        	
        	// A pending refresh is honoured only when a playlist exists; otherwise it stays set.
        	if (activity.pendingRefresh) {
        		Audio28055.startPendingSync(activity);
        		Audio28055.restoreListScroll(activity);
        	}
        }
		
		Audio28055.onPlaybackReady(activity);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; playerService still holds the old reference.
		activity.playerServiceBound = false;
	}
}
