package fr.NortaLia.Quran.Audio;

import android.view.View;

final class Audio25664CursorBlinkRunnable implements Runnable {
    final Audio25664 owner;

    Audio25664CursorBlinkRunnable(Audio25664 audio) {
        owner = audio;
    }

    public final void run() {
        boolean nextState;
        if (owner.currentTimeView == null)
            return;
        // toggles the visibility of the current time view on each run
        if (owner.blinkVisible) {
            // blinkVisible true means this run shows the view.
            owner.currentTimeView.setVisibility(View.VISIBLE);
            nextState = false;
        } else {
            owner.currentTimeView.setVisibility(View.INVISIBLE);
            nextState = true;
        }
        owner.blinkVisible = nextState;
    }
}
