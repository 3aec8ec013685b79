/*
 * Expands the host player's playlist and then resets its playback, in that order, when run.
 */
package fr.NortaLia.Quran.Audio;

final class ResetPlaybackRunnable implements Runnable {
    final PlaybackHost host;

    ResetPlaybackRunnable(PlaybackHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.player.expandPlaylist();
        host.player.resetPlayback();
    }
}
