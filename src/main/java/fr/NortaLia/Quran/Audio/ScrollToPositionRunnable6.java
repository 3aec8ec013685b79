/*
 * Scrolls the given ScrollView to x 0 and Audio26905's mTrackInfoScrollY, reading the offset when
 * it runs rather than when it is created.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable6
    implements Runnable
{

    final Audio26905 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable6(Audio26905 layout, ScrollView scrollview)
    {
        activity = layout;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.mTrackInfoScrollY);
    }
}
