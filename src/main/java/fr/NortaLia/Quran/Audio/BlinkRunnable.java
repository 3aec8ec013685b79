/*
 * Performs one step of the current-time blink: it applies blinkVisible and then flips it, so
 * repeated posts alternate visible and invisible. It never reposts itself, and a null view makes
 * it do nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkRunnable implements Runnable
{
	BlinkRunnable(Audio25657 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		
		if(activity.timeCurrentView != null) {
			if(activity.blinkVisible)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			activity.blinkVisible = !activity.blinkVisible;
		}
	}

	final Audio25657 activity;
}
