/*
 * Toggles the current-time view once per run: it applies the visibility held in blinkVisible, then
 * inverts that flag, so alternate runs show and hide the view. A null view skips both steps.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkTask
        implements Runnable {
    BlinkTask(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }

    final Audio26694 audio;
}
