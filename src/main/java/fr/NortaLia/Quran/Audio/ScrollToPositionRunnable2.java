/*
 * Restores the ScrollView to trackInfoScrollY, reading the offset when run, not when created.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable
{
	final ScrollView view;
	final Audio25671 audio;

	ScrollToPositionRunnable2(Audio25671 ad, ScrollView scrollview)
	{
		this.audio = ad;
		this.view = scrollview;
	}

	@Override
	public final void run()
	{
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
