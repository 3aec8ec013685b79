/*
 * Binds the playback service for an Audio26665 screen and reconciles the screen's playlist with
 * the service's. On connect it stores the service, refreshes the playback UI and shows the paused
 * state when needed. It then either adopts the service's matching playlist or hands the screen's
 * playlist to a service that has none. After that it restores any pending selection and calls
 * onServiceReady. Disconnect only clears the connected flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and syncs its playlist with the screen.
 */
final class PlaybackServiceConnection implements ServiceConnection {
   final Audio26665 audio;

   PlaybackServiceConnection(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder)
   {
      // The binder is cast to ServiceBinder and its service to AudioService; any other binder type
      // throws here.
      this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceConnected = true;
      this.audio.updatePlaybackUi();
      Audio26665.getContinuousPlay();
      // Only PlayerState.Paused triggers showPausedState.
      if (this.audio.audioService.getState() == PlayerState.Paused) {
         Audio26665.showPausedState(this.audio);
      }

      if (this.audio.playlist != null && this.audio.audioService != null) {
         Playlist list = this.audio.audioService.getPlaylist();
         // A null or empty service playlist gets the screen's playlist. A non-empty playlist that
         // is a different one is left in place, both in the service and on screen.
         if (list != null && list.size() != 0) {
            // When isSamePlaylist() holds, the screen adopts the service's playlist object and the adapter is
            // pointed at it, so both share one list.
            if (this.audio.playlist.isSamePlaylist(list)) {
               this.audio.playlist = list;
               this.audio.audioService.refresh();
               this.audio.audioService.setAutoResume(Audio26665.isContinuousPlay());
               Audio26665.isContinuousPlay();
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(list);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.refresh();
            this.audio.audioService.setAutoResume(Audio26665.isContinuousPlay());
         }

         Audio26665.isContinuousPlay();
         // The pending selection and scroll position are restored only when the screen has a
         // playlist, and only after the playlists are reconciled, so they apply to the list now in
         // use.
         if (this.audio.pendingSelectionRestore) {
            this.audio.startPendingSync();
            this.audio.restoreScrollPosition();
         }
      }

      // onServiceReady runs only after the playback service has connected.
      this.audio.onServiceReady();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name)
   {
      // audioService is not cleared here, so it stays non-null after a disconnect.
      this.audio.serviceConnected = false;
   }
}
