package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkTaskSecond
        implements Runnable {
    BlinkTaskSecond(Audio26905 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Here mBlinkVisible serves as the blink phase. Each run toggles between VISIBLE (0) and
        // INVISIBLE (4), so repeated runs make the time blink.
        if (audio.mCurrentTimeView != null) {
            if (audio.mBlinkVisible) {
                audio.mCurrentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.mCurrentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.mBlinkVisible = !audio.mBlinkVisible;
        }
    }

    final Audio26905 audio;
}
