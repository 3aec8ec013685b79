/*
 * Toggles Audio27282's current-time view between visible and invisible on each run, flipping
 * blinkVisible so the next run does the opposite; does nothing while the view is null.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkTask2 implements Runnable {
    final Audio27282 activity;

    BlinkTask2(Audio27282 a) { activity = a; }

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
