/*
 * Copies the service's playback position into the seek bar and the time label. While the service
 * reports playing, it reposts owner.positionUpdater every 1000 ms; once playback stops, the loop
 * ends until it is posted again.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25667ProgressUpdater
  implements Runnable
{
  final Audio25667 owner;

  Audio25667ProgressUpdater(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    if (this.owner.audioService != null)
    {
      if (this.owner.seekBar != null)
      {
        int position = this.owner.audioService.getPosition();
        // A position of -1 is still passed to the seek bar, but the label shows 0:00 instead of a
        // formatted -1.
        if (position != -1)
        {
          this.owner.seekBar.setProgress(position);
          this.owner.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          this.owner.seekBar.setProgress(position);
          this.owner.setCurrentTime("0:00");
        }
        if (this.owner.audioService.isPlaying())
          this.owner.seekBar.postDelayed(this.owner.positionUpdater, 1000L);
      }
      else
      {
        Audio25667 activity = this.owner;
        Audio25667.getContinuousPlay();
      }
    }
  }
}
