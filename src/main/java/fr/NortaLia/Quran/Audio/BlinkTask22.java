/*
 * Each run shows or hides Audio27295's current-time view according to blinkVisible, then flips the
 * flag so the next run does the opposite; a null view skips everything.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkTask22 implements Runnable {
    final Audio27295 activity;

    BlinkTask22(Audio27295 a) { activity = a; }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }

            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
