/*
 * Passes seek bar drags to the Audio26663 playback service and keeps the time text in step with
 * the thumb.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

/**
 * Handles seek bar position changes.
 */
final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
   final Audio26663 audio;

   ProgressSeekListener(Audio26663 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
   {
      // Calls to setProgress from code arrive with fromUser false and are ignored, so they never
      // seek.
      if (fromUser && this.audio.audioService != null) {
         if (this.audio.isPlayingPlaylist()) {
            this.audio.audioService.seekTo(progress);
         }

         // The time text follows the drag even when isPlayingPlaylist() is false and no seek
         // happens.
         Audio26663.setTimeText(this.audio, Audio26663.formatTime(progress));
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
