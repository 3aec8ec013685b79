package fr.NortaLia.Quran.Audio;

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
            // 0 is View.VISIBLE and 4 is View.INVISIBLE. blinkVisible true means this run shows
            // the view.
            owner.timeCurrent.setVisibility(0);
            nextState = false;
        } else {
            owner.timeCurrent.setVisibility(4);
            nextState = true;
        }
        owner.blinkVisible = nextState;
    }
}
