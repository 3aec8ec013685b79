/*
 * Toggles the owner's current-time view between visible and invisible each time it runs, using the
 * shared blinkVisible flag. Run repeatedly, it makes the view blink.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class Audio25667BlinkTask
  implements Runnable
{
  final Audio25667 owner;

  Audio25667BlinkTask(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    if (this.owner.timeCurrentView != null)
    {
      if (this.owner.blinkVisible)
        this.owner.timeCurrentView.setVisibility(View.VISIBLE);
      else
        this.owner.timeCurrentView.setVisibility(View.INVISIBLE);
      // The flag is flipped after it is applied, so the next run shows the opposite state. With a
      // null view the flag does not change.
      this.owner.blinkVisible = !this.owner.blinkVisible;
    }
  }
}
