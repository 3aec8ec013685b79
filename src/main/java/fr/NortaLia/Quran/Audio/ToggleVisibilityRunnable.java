package fr.NortaLia.Quran.Audio;

import android.view.View;

/**
 * Toggles current time visibility for blink effect.
 */
final class ToggleVisibilityRunnable implements Runnable {
   final Audio26665 audio;

   ToggleVisibilityRunnable(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      boolean nextBlinkVisible = false;
      // Nothing happens while timeCurrent is null. blinkVisible is true while the view is hidden, and
      // each run flips both the view and the flag.
      if (this.audio.timeCurrent != null) {
         if (this.audio.blinkVisible) {
            this.audio.timeCurrent.setVisibility(View.VISIBLE);
         } else {
            this.audio.timeCurrent.setVisibility(View.INVISIBLE);
         }

         if (!this.audio.blinkVisible) {
            nextBlinkVisible = true;
         }

         this.audio.blinkVisible = nextBlinkVisible;
      }

   }
}
