package fr.NortaLia.Quran.Audio;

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
            // 0 is View.VISIBLE and 4 is View.INVISIBLE. blinkVisible true means this run shows the
            // view.
            owner.currentTimeView.setVisibility(0);
            nextState = false;
        } else {
            owner.currentTimeView.setVisibility(4);
            nextState = true;
        }
        owner.blinkVisible = nextState;
    }
}
