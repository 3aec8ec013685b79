/*
 * Scrolls the given ScrollView to the activity's scrollPosition, which is read when this runs
 * rather than when it is built; x stays 0.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
	final Audio28055 activity;
	final ScrollView scrollView;
	
	ScrollToPosition(Audio28055 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.scrollPosition);
	}
}
