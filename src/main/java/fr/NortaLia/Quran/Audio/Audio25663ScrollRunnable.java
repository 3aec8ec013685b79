/*
 * Scrolls the track info view to the owner's trackInfoScrollY, read when run rather than when the
 * runnable is built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class Audio25663ScrollRunnable
    implements Runnable {
    final Audio25663 audio;
    final ScrollView view;

    Audio25663ScrollRunnable(Audio25663 audio, ScrollView scrollview) {
        this.audio = audio;
        view = scrollview;
    }

    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
