/*
 * Scrolls the given ScrollView to x 0 and Audio26909's trackInfoScrollY, reading the offset when
 * it runs rather than when it is created.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class PlaylistScrollRunnable
    implements Runnable
{

    final Audio26909 activity;
    final ScrollView scrollView;

    PlaylistScrollRunnable(Audio26909 audio, ScrollView scrollview)
    {
        activity = audio;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
