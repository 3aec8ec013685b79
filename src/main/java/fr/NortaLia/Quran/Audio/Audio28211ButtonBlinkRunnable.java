/*
 * Toggles the activity's current-time label between visible and invisible once per run, with the
 * activity's blinkVisible flag as the state that alternates from one run to the next.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class Audio28211ButtonBlinkRunnable implements Runnable {
	
	final Audio28211 activity;
	
	Audio28211ButtonBlinkRunnable(final Audio28211 activity) {
		this.activity = activity;
	}
	
	/**
	 * Each run flips the current-time label's visibility once, so repeated runs make it blink. A
	 * null label returns without toggling the flag.
	 */
	@Override
	public final void run() {
		if (activity.timeCurrentText == null) {
			return;
		}
		
		if (activity.blinkVisible) {
			activity.timeCurrentText.setVisibility(View.VISIBLE);
		} else {
			activity.timeCurrentText.setVisibility(View.INVISIBLE);
		}
		
		// The flag is flipped after it is applied, so a run that shows the label makes the next
		// run hide it.
		activity.blinkVisible = !activity.blinkVisible;
	}
}
