package fr.NortaLia.Quran.Audio;

import android.view.View;

// Toggles the visibility of the current time view on each run
final class BlinkRunnable5 implements Runnable
{
    final Audio28287 activity;
    
    BlinkRunnable5(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Does nothing until the view exists. A true blinkVisible shows the view;
        // false hides it (INVISIBLE, keeping its space). The flag then flips, so runs
        // alternate.
        if (this.activity.timeCurrent != null) {
            if (this.activity.blinkVisible) {
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            }
            else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
