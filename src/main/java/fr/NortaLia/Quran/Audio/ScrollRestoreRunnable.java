/*
 * Pairs a ScrollView with Audio25661. When run, it scrolls to the owner's trackInfoScrollY as read
 * at that moment, not at construction.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
	final Audio25661 owner;
	final ScrollView scrollView;
	
	ScrollRestoreRunnable(Audio25661 audio, ScrollView scrollView) {
		owner = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public void run() {
		// Restores only the saved vertical offset; x stays 0.
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
}
