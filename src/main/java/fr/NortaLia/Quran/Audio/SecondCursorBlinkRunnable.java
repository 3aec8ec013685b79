/*
 * Flips currentTimeView between visible and invisible on each run, so repeated posting produces a
 * blink. A null view makes the run a no-op.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class SecondCursorBlinkRunnable implements Runnable {

	final Audio26663 audio;

	SecondCursorBlinkRunnable(Audio26663 audio1) {

		audio = audio1;
	}

	@Override
	public final void run() {

		if (audio.currentTimeView != null) {

			if (audio.blinkVisible == true) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Inverted after use: a run that sees true shows the view, and the following run hides
			// it.
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
