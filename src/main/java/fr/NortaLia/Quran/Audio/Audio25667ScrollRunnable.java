/*
 * Scrolls the track info scroll view back to the saved trackInfoScrollY offset at horizontal
 * position zero. The metadata callbacks reset that offset to 0 before they show the dialog.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

final class Audio25667ScrollRunnable
  implements Runnable
{
  final Audio25667 audio;

  final ScrollView scrollView;

  Audio25667ScrollRunnable(Audio25667 audio, ScrollView scrollView)
  {
    this.audio = audio;
    this.scrollView = scrollView;
  }

  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
  }
}
