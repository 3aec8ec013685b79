/*
 * Scrolls the given ScrollView to x 0 and the track-info offset. trackInfoScrollY is read when the
 * task runs, not when it was built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToPositionTask
        implements Runnable {
    ScrollToPositionTask(Audio26694 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio26694 audio;
    final ScrollView scrollView;
}
