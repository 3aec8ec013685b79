/*
 * Shares timeCurrentView and blinkVisible with Audio25661. While the label is null, the flag stays
 * unchanged, so runs without a label do not advance the blink phase.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

/**
 * Run by Audio25661's ticker while paused: each run shows or hides the current-time label, then
 * flips blinkVisible so the next run does the opposite.
 */
final class ProgressTickListener implements Runnable {
	final Audio25661 owner;
	
	ProgressTickListener(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void run() {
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
