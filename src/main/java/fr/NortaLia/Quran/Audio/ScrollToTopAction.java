/*
 * Pairs a ScrollView with Audio25664. When run, it scrolls to the activity's trackInfoScrollY as
 * read at that moment, so later changes to the field are honoured.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToTopAction
    implements Runnable {
    final Audio25664 audio;
    final ScrollView view;

    ScrollToTopAction(Audio25664 audio, ScrollView scrollview) {
        this.audio = audio;
        view = scrollview;
    }

    /**
     * Restores the saved vertical scroll of the info view; 0 after a new track's info is loaded.
     * X is always reset to 0.
     */
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
