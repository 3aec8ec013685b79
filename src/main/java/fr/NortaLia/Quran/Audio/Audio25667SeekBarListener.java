/*
 * Forwards only user drags on the seek bar to the audio service. Progress set in code, such as by
 * the position updater, is ignored, so it never triggers a seek. The touch start and stop
 * callbacks do nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class Audio25667SeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio25667 owner;

  Audio25667SeekBarListener(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if ((fromUser) && (this.owner.audioService != null))
    {
      // The time label updates even when isPlayingPlaylist is false and no seek happens.
      if (this.owner.isPlayingPlaylist())
        this.owner.audioService.seekTo(progress);
      this.owner.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
