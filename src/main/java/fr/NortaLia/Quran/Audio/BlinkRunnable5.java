package fr.NortaLia.Quran.Audio;

// Toggles the visibility of the current time view on each run
final class BlinkRunnable5 implements Runnable
{
    final Audio28287 activity;
    
    BlinkRunnable5(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Does nothing until the view exists. A true blinkVisible shows the view (0, visible);
        // false hides it (4, invisible, keeping its space). The flag then flips, so runs
        // alternate.
        if (this.activity.timeCurrent != null) {
            if (this.activity.blinkVisible) {
                this.activity.timeCurrent.setVisibility(0);
            }
            else {
                this.activity.timeCurrent.setVisibility(4);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
