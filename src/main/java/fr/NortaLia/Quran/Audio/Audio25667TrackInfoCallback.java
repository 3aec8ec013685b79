/*
 * Receives track metadata for a track-info request. It removes progress dialog 3, clears the
 * pending track, fills title, artist, album, year and description, clears the stream summary and
 * shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25667TrackInfoCallback
  implements MetadataListener2
{
  final Audio25667 audio;

  final AudioItem item;

  Audio25667TrackInfoCallback(Audio25667 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTrack = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    // A null result still shows the dialog, with artist, album and year left empty.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.getArtist();
      this.audio.trackInfoAlbum = trackInfo.getAlbum();
      this.audio.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getLocation();
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoTask = null;
    this.audio.showDialog(2);
  }
}
