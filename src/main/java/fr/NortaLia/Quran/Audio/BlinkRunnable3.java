/*
 * Toggles the current-time view on each run: it applies blinkVisible to the view, then flips the
 * flag so the next run shows the opposite state. Nothing happens while the view is null.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
	final Audio25673 audio;

	BlinkRunnable3(Audio25673 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		boolean nextVisible = false;
		if (audio.currentTimeView != null) {
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			if (!audio.blinkVisible) {
				nextVisible = true;
			}
			audio.blinkVisible = nextVisible;
		}
	}
}
