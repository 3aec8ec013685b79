/*
 * Scrolls the given view vertically to the screen's trackInfoScrollY, read when run rather than
 * when created, with the horizontal offset set to 0.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
	final Audio25673 audio;
	final ScrollView scrollView;

	ScrollToPositionRunnable3(Audio25673 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
