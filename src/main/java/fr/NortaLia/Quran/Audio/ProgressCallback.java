/*
 * Shares currentTimeView and blinkVisible with Audio25665. While the label is null, the flag is
 * not flipped, so the blink phase is not advanced on runs that find no label.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

/**
 * Run by Audio25665's ticker while paused: each run shows or hides the current-time label, then
 * flips blinkVisible so the next run does the opposite.
 */
final class ProgressCallback implements Runnable {
	final Audio25665 owner;

	ProgressCallback(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void run() {
		if (owner.currentTimeView != null) {
			if (owner.blinkVisible) {
				owner.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				owner.currentTimeView.setVisibility(View.INVISIBLE);
			}

			owner.blinkVisible = !owner.blinkVisible;
		}
	}
}
