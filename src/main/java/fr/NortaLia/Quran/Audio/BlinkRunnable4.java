/*
 * Flips the visibility of Audio26909's current-time label on each run, so running it repeatedly
 * makes the label blink.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkRunnable4
    implements Runnable
{

    final Audio26909 activity;

    BlinkRunnable4(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // Does nothing until the label exists, and the flag is not flipped either.
        if(activity.timeCurrent != null)
        {
            // INVISIBLE keeps the layout space, so nothing shifts. Each run flips once.
            if(activity.blinkVisible)
                activity.timeCurrent.setVisibility(View.VISIBLE);
            else
                activity.timeCurrent.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
