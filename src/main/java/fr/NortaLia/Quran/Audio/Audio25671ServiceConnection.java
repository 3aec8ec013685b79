/*
 * Connects the owner activity to the audio playback service and matches up their playlists. On
 * connect it stores the service, refreshes the playback UI and shows the paused state if needed.
 * It then adopts the service's matching playlist or gives the activity's playlist to the service,
 * runs a pending sync if one is flagged, and finally calls onServiceReady. Disconnect only clears
 * serviceConnected; audioService keeps its reference.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25671ServiceConnection
  implements ServiceConnection
{
  final Audio25671 owner;

  Audio25671ServiceConnection(Audio25671 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.owner.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.owner.serviceConnected = true;
    this.owner.updatePlaybackUi();
    Audio25671 activity = this.owner;
    Audio25671.getContinuousPlay();
    // The paused state is applied after updatePlaybackUi, so it is the last state set.
    if (this.owner.audioService.getState() == PlayerState.Paused)
      Audio25671.showPausedState(this.owner);
    if ((this.owner.playlist != null) && (this.owner.audioService != null))
    {
      Playlist servicePlaylist = this.owner.audioService.getPlaylist();
      // A non-empty service playlist is adopted only if isSamePlaylist agrees. An empty or missing
      // one is replaced by the activity's playlist.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        if (this.owner.playlist.isSamePlaylist(servicePlaylist))
        {
          // Taking the service's instance means the activity, the service and the list adapter all
          // share one playlist object.
          this.owner.playlist = servicePlaylist;
          this.owner.audioService.refresh();
          this.owner.audioService.setAutoResume(Audio25671.isContinuousPlay());
          Audio25671.isContinuousPlay();
          PlaylistAdapter adapter = (PlaylistAdapter)this.owner.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
      }
      else
      {
        // Only an empty or null service playlist is replaced here. A non-empty one that does not
        // match is left alone, and refresh is not called for it.
        this.owner.audioService.setPlaylist(this.owner.playlist);
        this.owner.audioService.refresh();
        this.owner.audioService.setAutoResume(Audio25671.isContinuousPlay());
      }
      Audio25671.isContinuousPlay();
      // A sync deferred until binding runs now, followed by restoring the list's scroll position.
      if (this.owner.pendingSync)
      {
        Audio25671.startPendingSync(this.owner);
        Audio25671.restoreListScroll(this.owner);
      }
    }
    // onServiceReady is called on every connect, with or without a playlist.
    Audio25671.onServiceReady(this.owner);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.owner.serviceConnected = false;
  }
}
