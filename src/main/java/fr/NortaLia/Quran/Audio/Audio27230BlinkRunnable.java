/*
 * Alternates the owner's current-time label between visible and invisible on each run, using the
 * owner's blinkVisible flag as shared state between calls.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

/**
 * Run by Audio27230's ticker while paused: each run shows or hides the current-time label, then
 * flips blinkVisible so the next run does the opposite.
 */
final class Audio27230BlinkRunnable implements Runnable {
	final Audio27230 owner;

	Audio27230BlinkRunnable(Audio27230 audio) {
		owner = audio;
	}

	@Override
	public void run() {
		// With no label, blinkVisible stays unchanged, so blinking resumes in the same phase once
		// a label exists.
		if (owner.timeCurrentView != null) {
			if (owner.blinkVisible) {
				owner.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				owner.timeCurrentView.setVisibility(View.INVISIBLE);
			}

			owner.blinkVisible = !owner.blinkVisible;
		}
	}
}
