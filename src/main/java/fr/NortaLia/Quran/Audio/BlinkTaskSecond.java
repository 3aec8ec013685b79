package fr.NortaLia.Quran.Audio;

final class BlinkTaskSecond
        implements Runnable {
    BlinkTaskSecond(Audio26905 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Here skipAutoPlay serves as the blink phase. Each run toggles between VISIBLE (0) and
        // INVISIBLE (4), so repeated runs make the time blink.
        if (audio.currentTimeView != null) {
            if (audio.skipAutoPlay) {
                audio.currentTimeView.setVisibility(0);
            } else {
                audio.currentTimeView.setVisibility(4);
            }
            audio.skipAutoPlay = !audio.skipAutoPlay;
        }
    }

    final Audio26905 audio;
}
