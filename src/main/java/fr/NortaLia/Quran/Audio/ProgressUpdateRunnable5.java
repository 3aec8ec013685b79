/*
 * Refreshes the seek bar and time label from the service position. It reposts seekBarUpdater one
 * second later while playback continues, and stops rescheduling once it halts.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdateRunnable5 implements Runnable
{
  final Audio25676 audio;

  ProgressUpdateRunnable5(Audio25676 audio1)
  {
	  audio = audio1;
  }

  @Override
  public final void run()
  {
    if (audio.audioService != null)
    {
      if (audio.seekBar != null)
      {
        int position = audio.audioService.getPosition();
        // A position of -1 gets the fixed label 0:00 instead of a formatted time.
        if (position != -1)
        {
          audio.seekBar.setProgress(position);
          audio.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          audio.seekBar.setProgress(position);
          audio.setCurrentTimeText("0:00");
        }
        if (audio.audioService.isPlaying())
          audio.seekBar.postDelayed(audio.seekBarUpdater, 1000L);
      }
      else
      {
        Audio25676.getContinuousPlay();
      }
    }
  }
}
