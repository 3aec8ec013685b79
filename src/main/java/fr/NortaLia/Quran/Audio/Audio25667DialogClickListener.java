/*
 * Button listener for the track info dialog. It clears showingTrackInfo whichever button was
 * pressed, so the owner no longer treats the dialog as showing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25667DialogClickListener
  implements DialogInterface.OnClickListener
{
  final Audio25667 owner;

  Audio25667DialogClickListener(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.showingTrackInfo = false;
  }
}
