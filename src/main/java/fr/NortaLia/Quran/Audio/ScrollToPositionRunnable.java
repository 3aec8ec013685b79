/*
 * Scrolls the given view to the owner's trackInfoScrollY, read when run rather than when posted,
 * with x fixed at 0.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
	final Audio25660 owner;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable(Audio25660 audio, ScrollView scrollView) {
		owner = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public void run() {
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
}
