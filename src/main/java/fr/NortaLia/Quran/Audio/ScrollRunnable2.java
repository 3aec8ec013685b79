/*
 * Puts a ScrollView back at Audio28171's saved trackInfoScrollY. It keeps only the two references
 * it was built with and changes nothing on the activity.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
	
	final Audio28171 activity;
	final ScrollView view;
	
	ScrollRunnable2(final Audio28171 activity, final ScrollView view) {
		this.activity = activity;
		this.view = view;
	}
	
	/**
	 * Restores only the vertical offset; x is always 0. trackInfoScrollY is read when run, not
	 * when constructed.
	 */
	@Override
	public final void run() {
		view.scrollTo(0, activity.trackInfoScrollY);
	}
}
