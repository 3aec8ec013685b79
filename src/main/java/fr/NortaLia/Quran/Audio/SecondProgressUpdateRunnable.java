/*
 * Updates the Audio26663 seek bar and time text from the service position. While the service is
 * playing it posts seekBarUpdater again after one second, and it stops rescheduling once playback
 * stops.
 */
package fr.NortaLia.Quran.Audio;

final class SecondProgressUpdateRunnable implements Runnable
{
  final Audio26663 audio;

  SecondProgressUpdateRunnable(Audio26663 audio1)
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
        // When getPosition returns -1, the label shows 0:00 rather than a formatted value.
        if (position != -1)
        {
          audio.seekBar.setProgress(position);
          Audio26663.setTimeText(audio, Audio26663.formatTime(position));
        }
        else
        {
          audio.seekBar.setProgress(position);
          Audio26663.setTimeText(audio, "0:00");
        }
        if (audio.audioService.isPlaying())
          audio.seekBar.postDelayed(audio.seekBarUpdater, 1000L);
      }
      else
      {
        Audio26663.getContinuousPlay();
      }
    }
  }
}
