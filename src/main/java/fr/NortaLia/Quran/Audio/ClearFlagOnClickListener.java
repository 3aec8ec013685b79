package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

/**
 * Clears showing track info flag when a dialog button is clicked.
 */
final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {
   final Audio26663 audio;

   ClearFlagOnClickListener(Audio26663 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // Every button clears the flag. The button index in which is ignored.
      this.audio.showingTrackInfo = false;
   }
}
