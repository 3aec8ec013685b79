/*
 * Runnable that scrolls the given ScrollView back to the activity's trackInfoScrollY, reading that
 * field when it runs rather than when it is built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class Audio31341ScrollRunnable implements Runnable
{
    final Audio31341 audio;
    final ScrollView scrollView;
    
    Audio31341ScrollRunnable(final Audio31341 audio, final ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        // Scrolls only vertically, to the saved trackInfoScrollY; x stays 0.
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
