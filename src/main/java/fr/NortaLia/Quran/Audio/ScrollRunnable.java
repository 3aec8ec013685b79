/*
 * Scrolls the dialog's scroll view to trackInfoScrollY, reading the field at run time so a later
 * post sees the latest value.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class ScrollRunnable implements java.lang.Runnable
{

	ScrollRunnable(Audio25657 audio, ScrollView scrollview)
	{
		activity = audio;
		scrollView = scrollview;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

	final Audio25657 activity;
	final ScrollView scrollView;
}
