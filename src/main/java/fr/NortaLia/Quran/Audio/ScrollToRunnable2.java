/*
 * Scrolls the given view to trackInfoScrollY, read when run rather than when constructed, keeping
 * x at zero.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToRunnable2 implements Runnable {
    final Audio27282 activity;
    final ScrollView scrollView;

    ScrollToRunnable2(Audio27282 a, ScrollView sv) { activity = a; scrollView = sv; }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
