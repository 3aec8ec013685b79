/*
 * Runnable that puts Audio25665's track-info scroll view back at the saved offset; it reads
 * trackInfoScrollY when run, not when built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class Audio25665ScrollRunnable implements Runnable {
	final Audio25665 owner;
	final ScrollView scrollView;

	Audio25665ScrollRunnable(Audio25665 audio, ScrollView scrollView) {
		owner = audio;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Restores only the saved vertical offset; x stays 0.
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
}
