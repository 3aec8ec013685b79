/*
 * For Audio25655: scrolls to trackInfoScrollY, read when the runnable runs rather than when it is
 * built.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollToLastPosition implements Runnable
{

	ScrollToLastPosition(Audio25655 activity1, ScrollView scrollview)
	{
		activity = activity1;
		scrollView = scrollview;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

	final Audio25655 activity;
	final ScrollView scrollView;
}
