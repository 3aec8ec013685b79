/*
 * Toggles timeCurrentView between visible and invisible on each run, so repeated posting makes it
 * blink. Nothing happens while the view is null.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class CursorBlinkRunnable2 implements Runnable
{
  final Audio25676 audio;

  CursorBlinkRunnable2(Audio25676 audio1)
  {
	  audio = audio1;
  }

  @Override
  public final void run()
  {
	  if (audio.timeCurrentView != null)
		  {
		  if (audio.blinkVisible == true)
			  audio.timeCurrentView.setVisibility(View.VISIBLE);
		  else
			  audio.timeCurrentView.setVisibility(View.INVISIBLE);
		  // The flag flips after it is used, so a run that sees true shows the view and the next
		  // run hides it.
		  audio.blinkVisible = audio.blinkVisible ? false : true;
		  }
  }
}
