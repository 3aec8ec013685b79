/*
 * Scrolls the given ScrollView to trackInfoScrollY with x fixed at 0, reading the offset when the
 * runnable runs rather than when it is built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToRunnable3 implements Runnable
{
    final Audio28287 audio;
    final ScrollView scrollView;
    
    ScrollToRunnable3(final Audio28287 audio, final ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
