/*
 * Cancelling the dialog cancels the running Audio26663 task with interruption, clears the task and
 * item references and removes dialog 3; with no task running, nothing happens.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

/**
 * Cancels track info task when dialog is cancelled.
 */
final class CancelTaskOnCancelListener2 implements DialogInterface.OnCancelListener {
   final Audio26663 audio;

   CancelTaskOnCancelListener2(Audio26663 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      if (this.audio.currentTask != null) {
         this.audio.currentTask.cancel(true);
         Audio26663.clearCurrentTask(this.audio);
         Audio26663.clearTrackInfoItem(this.audio);
         this.audio.removeDialog(3);
      }

   }
}
