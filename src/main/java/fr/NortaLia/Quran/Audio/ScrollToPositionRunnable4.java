/*
 * Scrolls the view to the screen's trackInfoScrollY, which is read when the runnable runs, not
 * when it is built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable
{

    final Audio25676 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable4(Audio25676 audio1, ScrollView scrollview)
    {
        audio = audio1;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
