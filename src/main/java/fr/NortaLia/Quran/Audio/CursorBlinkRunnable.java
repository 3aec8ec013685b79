package fr.NortaLia.Quran.Audio;

import android.view.View;

final class CursorBlinkRunnable implements Runnable {
    final Audio25663 owner;

    CursorBlinkRunnable(Audio25663 audio) {
        owner = audio;
    }

    public final void run() {
        boolean nextState;
        if (owner.timeCurrent == null)
            return;
        // toggles the visibility of the current time view on each run
        if (owner.blinkVisible) {
            // blinkVisible true means this run shows the view.
            owner.timeCurrent.setVisibility(View.VISIBLE);
            nextState = false;
        } else {
            owner.timeCurrent.setVisibility(View.INVISIBLE);
            nextState = true;
        }
        owner.blinkVisible = nextState;
    }
}
