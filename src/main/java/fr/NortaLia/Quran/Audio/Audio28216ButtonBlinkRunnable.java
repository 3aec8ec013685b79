/*
 * Each run sets blinkView visible or invisible from blinkVisible, then inverts the flag so the
 * next run shows the other state. With no blinkView, the run does nothing and the flag stays as it
 * was.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class Audio28216ButtonBlinkRunnable implements Runnable {
	
	final Audio28216 audio;
	
	Audio28216ButtonBlinkRunnable(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		if (audio.blinkView == null) {
			return;
		}
		
		if (audio.blinkVisible) {
			audio.blinkView.setVisibility(View.VISIBLE);
		} else {
			audio.blinkView.setVisibility(View.INVISIBLE);
		}
		
		audio.blinkVisible = !audio.blinkVisible;
	}
}
