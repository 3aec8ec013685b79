/*
 * Passes seek bar drags to the Audio26665 playback service and keeps the time text in step with
 * the thumb.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

/**
 * Handles seek bar position changes.
 */
final class ProgressSeekListenerAlt implements SeekBar.OnSeekBarChangeListener {
   final Audio26665 audio;

   ProgressSeekListenerAlt(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
   {
      // Updates from setProgress in code, such as the periodic progress runnable, arrive with
      // fromUser false and so never seek.
      if (fromUser && this.audio.audioService != null) {
         if (this.audio.isPlaylistActive()) {
            this.audio.audioService.seekTo(progress);
         }

         // The text follows the drag even when isPlaylistActive() is false and no seek is made.
         this.audio.setCurrentTimeText(TimeFormatter.format(progress));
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
