/*
 * Scrolls the given ScrollView to x 0 and to scrollPosition. The field is read when run executes,
 * not when the runnable is built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class Audio28211ScrollRunnable implements Runnable {
	
	final Audio28211 audio;
	final ScrollView view;
	
	Audio28211ScrollRunnable(final Audio28211 audio, final ScrollView view) {
		this.audio = audio;
		this.view = view;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, audio.scrollPosition);
	}
}
