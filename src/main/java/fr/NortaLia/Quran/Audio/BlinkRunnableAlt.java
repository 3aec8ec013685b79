package fr.NortaLia.Quran.Audio;

import android.view.View;

// Toggles the visibility of the current time view on each run
final class BlinkRunnableAlt implements Runnable
{
    final Audio31341 activity;
    
    BlinkRunnableAlt(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Does nothing until the view exists. A true blinkVisible shows the view;
        // false hides it (INVISIBLE, keeping its space). The flag then flips, so runs
        // alternate.
        if (this.activity.timeCurrentView != null) {
            if (this.activity.blinkVisible) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
