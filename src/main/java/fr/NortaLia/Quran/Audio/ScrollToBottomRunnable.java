/*
 * When run, scrolls the given ScrollView to Audio27230's trackInfoScrollY, read at that moment;
 * the target is always that saved offset.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
	final Audio27230 owner;
	final ScrollView scrollView;

	ScrollToBottomRunnable(Audio27230 audio, ScrollView scrollView) {
		owner = audio;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Restores only the saved vertical offset; x stays 0.
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
}
