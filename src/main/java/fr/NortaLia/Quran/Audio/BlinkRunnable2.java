/*
 * Each run sets the owner's blink view visible or invisible from blinkVisible and then flips the
 * flag. A null view makes the run do nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
	final Audio25660 owner;
	
	BlinkRunnable2(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void run() {
		if (owner.blinkView != null) {
			if (owner.blinkVisible) {
				owner.blinkView.setVisibility(View.VISIBLE);
			} else {
				owner.blinkView.setVisibility(View.INVISIBLE);
			}
			
			owner.blinkVisible = ! owner.blinkVisible;
		}
	}
}
