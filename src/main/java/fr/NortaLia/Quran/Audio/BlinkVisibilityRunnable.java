package fr.NortaLia.Quran.Audio;

import android.view.View;

/**
 * Each run flips the current-time view between visible and invisible, using blinkVisible as the
 * blink phase.
 */
final class BlinkVisibilityRunnable implements Runnable
{
	final Audio25672 audio;

	BlinkVisibilityRunnable(Audio25672 ad)
	{
		this.audio = ad;
	}

	@Override
	public final void run()
	{
		if(audio.timeCurrentView != null)
		{
			if(audio.blinkVisible)
			{
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
