/*
 * Shows the track info dialog without any metadata lookup: only the item's title and location are
 * filled in, and artist, album, year and the stream summary are blank. It removes progress dialog
 * 3 and clears the pending track and the lookup task before setting the fields.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25667TrackResetTask
  implements Runnable
{
  final Audio25667 audio;

  final AudioItem item;

  Audio25667TrackResetTask(Audio25667 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingTrack = null;
    // Here trackInfoTask is cleared before the fields are set, unlike in the metadata callbacks.
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getLocation();
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
