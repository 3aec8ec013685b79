/*
 * Removes progress dialog 3 and shows a long toast saying the track info could not be fetched;
 * pendingTrack and trackInfoTask are left unchanged.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class Audio25667TrackInfoErrorTask
  implements Runnable
{
  final Audio25667 owner;

  Audio25667TrackInfoErrorTask(Audio25667 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
