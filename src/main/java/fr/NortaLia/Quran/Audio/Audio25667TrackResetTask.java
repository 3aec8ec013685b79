package fr.NortaLia.Quran.Audio;

/**
 * Shows dialog 2 with only title and source; every other info field is cleared.
 */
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
    Audio25667.access$4400(this.audio);
    // Here access$5100 runs before the fields are set, unlike in the metadata callbacks.
    Audio25667.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoSource = this.item.getSource();
    Audio25667.access$4800(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
