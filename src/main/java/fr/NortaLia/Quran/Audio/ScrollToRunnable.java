/*
 * Scrolls the given view vertically to the screen's trackInfoScrollY, read at run time, with the
 * horizontal offset set to 0.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
	final Audio25672 audio;
	final ScrollView scrollView;

	ScrollToRunnable(Audio25672 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
