package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

/**
 * Clears showing track info flag when the dialog is cancelled.
 */
final class PlaybackCancelListenerAlt implements DialogInterface.OnCancelListener {
   final Audio26665 audio;

   PlaybackCancelListenerAlt(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      // Without this reset, showingTrackInfo would stay true after the dialog is cancelled by the
      // user.
      this.audio.showingTrackInfo = false;
   }
}
