package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToLinePosition implements Runnable {
    final Audio27295 activity;
    final ScrollView scrollView;

    ScrollToLinePosition(Audio27295 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // trackInfoScrollY is read when this runs, not when it is built; x is always 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
