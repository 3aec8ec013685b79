package fr.NortaLia.Quran.Audio;

/**
 * Periodically updates the progress bar and time display.
 */
final class ProgressUpdateRunnable6 implements Runnable {
   final Audio26665 audio;

   ProgressUpdateRunnable6(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      if (this.audio.audioService != null) {
         if (this.audio.seekBar != null) {
            int position = this.audio.audioService.getPosition();
            // A position of -1 shows 0:00, while the bar still receives -1 as given.
            if (position != -1) {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTimeText("0:00");
            }

            // The runnable reposts itself every 1000 ms only while isPlaying() holds. Once isPlaying() is false
            // the updates stop until something posts it again.
            if (this.audio.audioService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.progressRunnable, 1000L);
            }
         } else {
            Audio26665.getContinuousPlay();
         }

      }
   }
}
