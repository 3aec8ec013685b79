/*
 * Runnable that applies the screen's blinkVisible flag to blinkView, then inverts the flag, so
 * repeated runs alternate between visible and invisible. Nothing changes while blinkView is null.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class VisibilityToggler implements Runnable {
	final Audio25655 audio;

	VisibilityToggler(Audio25655 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (this.audio.blinkView != null) {
			if (this.audio.blinkVisible) {
				this.audio.blinkView.setVisibility(View.VISIBLE);
			} else {
				this.audio.blinkView.setVisibility(View.INVISIBLE);
			}
			this.audio.blinkVisible = !this.audio.blinkVisible;
		}
	}
}
