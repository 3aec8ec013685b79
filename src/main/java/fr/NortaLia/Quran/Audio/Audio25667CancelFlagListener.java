/*
 * Dialog cancel listener that clears the owner's showingTrackInfo flag, so the owner no longer
 * treats the track info dialog as open.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25667CancelFlagListener
  implements DialogInterface.OnCancelListener
{
  final Audio25667 owner;

  Audio25667CancelFlagListener(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.owner.showingTrackInfo = false;
  }
}
