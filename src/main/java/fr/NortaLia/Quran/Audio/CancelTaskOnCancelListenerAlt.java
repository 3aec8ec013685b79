/*
 * Cancelling the dialog cancels the Audio26665 track info task with interruption, clears the task
 * and item references and removes dialog 3; with no task running, nothing happens.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

/**
 * Cancels track info task when dialog is cancelled.
 */
final class CancelTaskOnCancelListenerAlt implements DialogInterface.OnCancelListener {
   final Audio26665 audio;

   CancelTaskOnCancelListenerAlt(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      if (this.audio.trackInfoTask != null) {
         this.audio.trackInfoTask.cancel(true);
         this.audio.clearTrackInfoTask();
         this.audio.clearTrackInfoItem();
         this.audio.removeDialog(3);
      }

   }
}
