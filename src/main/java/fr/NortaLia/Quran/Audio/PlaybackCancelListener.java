package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

/**
 * Clears showing track info flag when the dialog is cancelled.
 */
final class PlaybackCancelListener implements DialogInterface.OnCancelListener {
   final Audio26663 audio;

   PlaybackCancelListener(Audio26663 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      // Without this reset, showingTrackInfo would stay true after the dialog is cancelled.
      this.audio.showingTrackInfo = false;
   }
}
