/*
 * Handles results from the playlist manager. A loaded or expanded playlist replaces the activity's
 * list and gets the user's repeat and shuffle modes. It is then merged with the playlist the
 * AudioService holds, so the current track carries over, and the list is redrawn.
 * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error hides the refresh spinner.
 * LOADED and EXPANDED run the same merge steps. LOADED also saves the list, refreshes the seek bar
 * and restarts blinking for a paused player, while EXPANDED always hides the spinner. The
 * manager's current playlist, read through a static getter, is the hand-off between the two.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes loaded or expanded playlists from the manager, syncs them with the service, and redraws
 * the list.
 */
public class Audio28216$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio28216 owner;
	
	public Audio28216$PlaylistManagerReceiver(Audio28216 owner)
	{
		super();
		this.owner = owner;
	}
	
	/**
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Each branch compares a constant with the action, so a null action falls through all of
	    // them.
	    String action = intent.getAction();
	    Playlist playlist;

	    if("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        // Computed before owner.playlist is replaced. It compares the service's list with the
	        // previous local list.
	        boolean sendToService = owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));
	        // Modes are read from preferences first and then reapplied, because the loaded file
	        // may hold different ones.
	        RepeatMode repeatMode = owner.getRepeatMode();
	        PlaylistMode shuffleMode = owner.getShuffleMode();
	        
	        // Reads the playlist the manager left after loading. If it is null the whole branch
	        // does nothing, not even the seek bar update.
	        Playlist pl = Audio28216_PlaylistManager.getCurrentPlaylist();
	        if (pl != null) {
	            // From here on, owner.playlist and the local playlist refer to this one instance.
	            owner.playlist = pl;
	            owner.playlist.setRepeatMode(repeatMode);
	            owner.playlist.setPlaylistMode(shuffleMode);

	            playlist = owner.playlist;

	            if(playlist != null) {
	                // Hand the loaded playlist to the service, unless it is playing an unrelated one
	                syncWithService:
	                if(owner.audioService != null) {
	                    // The labelled break leaves this block early, skipping both the index
	                    // merge and setPlaylist, when the service holds an unrelated list.
	                    Playlist servicePlaylist = owner.audioService.getPlaylist();

	                    if(servicePlaylist != null) {
	                        Playlist.isDebugEnabled();

	                        // isIdentical and isSamePlaylist are separate tests: an identical list
	                        // needs no index merge, a list that is the same but not identical
	                        // does, and any other list is left with the service.
	                        if (!servicePlaylist.isIdentical(owner.playlist)) {
	                            if(!servicePlaylist.isSamePlaylist(playlist)) {
	                                break syncWithService;
	                            }

	                            int serviceTrackIndex = servicePlaylist.getCurrentIndex();

	                            // The service's index is kept only if its item there is still the
	                            // now-playing item. Otherwise the item is searched for in the new
	                            // list, first as an item and then by URI.
	                            int newTrackIndex = serviceTrackIndex != -1 && AudioItem.isSameItem(servicePlaylist.getItem(serviceTrackIndex), owner.audioService.getCurrentItem()) ? serviceTrackIndex : -1;

	                            if (newTrackIndex == -1) {
	                                AudioItem currentItem = owner.audioService.getCurrentItem();

	                                if (currentItem != null) {
	                                    newTrackIndex = playlist.indexOf(currentItem);
	                                    
	                                    if (newTrackIndex == -1) {
	                                        newTrackIndex = playlist.indexOfUri(currentItem.getUri());
	                                    }
	                                }
	                            }
	                            
	                            // When isValidIndex rejects the result, the loaded list keeps its
	                            // own current index. Example: a service index of 4 that still
	                            // holds the playing item keeps 4; if item 4 has changed and the
	                            // playing item is found at 7 by URI, 7 is used.
	                            if(playlist.isValidIndex(newTrackIndex)) {
	                                playlist.setCurrentIndex(newTrackIndex);
	                            }
	                        }

	                        // Copies the service's player state so the rows show the right playing
	                        // marker.
	                        playlist.setPlayerState(owner.audioService.getState());
	                    }

	                    // Reached both when the service had no list and after a merge, so the
	                    // service ends up holding the new instance unless the break was taken.
	                    owner.audioService.setPlaylist(playlist);
	                    owner.audioService.refresh();
	                }

	                // The list view is redrawn after the service has the list, so the rows can
	                // show the copied player state.
	                owner.refreshList(owner.getListView());

	                // The indicators are read back from the modes, which were just reapplied to
	                // the new list.
	                owner.updateShuffleIndicator(owner.getShuffleMode());
	                owner.updateRepeatIndicator(owner.getRepeatMode());

	                // Saves the merged result, including the current track and modes.
	                owner.savePlaylist();

	                // This second hand-off uses the test taken before the swap. When the service's
	                // list matched the old local list, the service gets the new one even if the
	                // break skipped it above.
	                if(sendToService) {
	                    owner.audioService.setPlaylist(owner.playlist);
	                    owner.audioService.refresh();
	                }

	                // The seek bar refresh runs only on a successful load; the EXPANDED branch
	                // does not do it.
	                owner.updateSeekBar();

	                if(owner.audioService != null) {
	                    if(owner.isPlayingPlaylist()) {
	                        PlayerState playerState = owner.audioService.getState();

	                        if(playerState == PlayerState.Paused) {
	                                // A paused player resumes the blinking time label after the
	                                // reload.
	                                if (owner.progressTicker != null) {
	                                    owner.progressTicker.startBlinking();
	                                }
	                        }
	                    }
	                }
	            }
	        }
	    } else if("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        // No saved file could be loaded, so the list is rebuilt from the resource arrays.
	        owner.expandPlaylist();
	    } else if("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        // The same check as in the LOADED branch, again taken before owner.playlist changes.
	        boolean sendToService = owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));
	        RepeatMode repeatMode = owner.getRepeatMode();
	        PlaylistMode shuffleMode = owner.getShuffleMode();
	        // From here the steps match the LOADED branch, except that nothing is saved and the
	        // seek bar and blinking are not touched.
	        Playlist pl = Audio28216_PlaylistManager.getCurrentPlaylist();
	        
	        if (pl != null) {
	            owner.playlist = pl;
	            owner.playlist.setRepeatMode(repeatMode);
	            owner.playlist.setPlaylistMode(shuffleMode);

	            playlist = owner.playlist;

	            if(playlist != null) {
	                // Hand the expanded playlist to the service, unless it is playing an unrelated one
	                syncWithService:
	                if(owner.audioService != null) {
	                    Playlist servicePlaylist = owner.audioService.getPlaylist();

	                    if(servicePlaylist != null) {
	                        Playlist.isDebugEnabled();

	                        if (!servicePlaylist.isIdentical(owner.playlist)) {
	                            if(!servicePlaylist.isSamePlaylist(playlist)) {
	                                break syncWithService;
	                            }

	                            int serviceTrackIndex = servicePlaylist.getCurrentIndex();

	                            int newTrackIndex = serviceTrackIndex != -1 && AudioItem.isSameItem(servicePlaylist.getItem(serviceTrackIndex), owner.audioService.getCurrentItem()) ? serviceTrackIndex : -1;

	                            if (newTrackIndex == -1) {
	                                AudioItem currentItem = owner.audioService.getCurrentItem();

	                                if (currentItem != null) {
	                                    newTrackIndex = playlist.indexOf(currentItem);
	                                    
	                                    if (newTrackIndex == -1) {
	                                        newTrackIndex = playlist.indexOfUri(currentItem.getUri());
	                                    }
	                                }
	                            }
	                            
	                            if(playlist.isValidIndex(newTrackIndex)) {
	                                playlist.setCurrentIndex(newTrackIndex);
	                            }
	                        }

	                        playlist.setPlayerState(owner.audioService.getState());
	                    }

	                    // As above, the service gets the expanded list unless the labelled break
	                    // was taken.
	                    owner.audioService.setPlaylist(playlist);
	                    owner.audioService.refresh();
	                }

	                owner.refreshList(owner.getListView());

	                owner.updateShuffleIndicator(owner.getShuffleMode());
	                owner.updateRepeatIndicator(owner.getRepeatMode());

	                if(sendToService) {
	                    owner.audioService.setPlaylist(owner.playlist);
	                    owner.audioService.refresh();
	                }
	            }
	        }

	        // The spinner is hidden even when no playlist came back.
	        owner.hideRefreshProgress();
	    } else if("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.ERROR".equals(action)) {
	        // A missing STATUS extra skips the switch, so such an error broadcast changes nothing.
	        String statusStr = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");

	        if(statusStr != null) {
	            // valueOf throws for a status name PlaylistStatus does not define.
	            final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

	            switch(status) {
	                // Only an expansion error stops the spinner. Other errors are ignored.
	                case ERROR_EXPANDING:
	                    owner.hideRefreshProgress();

	                    break;

	                default:
	                    break;
	            }
	        }
	    }
	}
}
