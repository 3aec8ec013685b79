/*
 * When the progress dialog is cancelled, this stops any running track-info lookup with
 * interruption, forgets the task and the pending track, and removes dialog 3. If no task is
 * running it does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25667CancelTaskListener
  implements DialogInterface.OnCancelListener
{
  final Audio25667 owner;

  Audio25667CancelTaskListener(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if (this.owner.trackInfoTask != null)
    {
      this.owner.trackInfoTask.cancel(true);
      this.owner.trackInfoTask = null;
      this.owner.pendingTrack = null;
      this.owner.removeDialog(3);
    }
  }
}
