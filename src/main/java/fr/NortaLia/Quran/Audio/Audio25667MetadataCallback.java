/*
 * Receives stream metadata for a track-info request and fills the owner's trackInfo fields before
 * showing dialog 2. It first removes progress dialog 3 and clears the pending track. It then
 * builds the title and a multi-line server summary from the metadata, or, with no metadata, uses
 * the item title and an empty summary. Artist, album and year are always blank on this path, and
 * the description is the item's location.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25667MetadataCallback
  implements MetadataListener3
{
  final Audio25667 audio;

  final AudioItem item;

  Audio25667MetadataCallback(Audio25667 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataReceived(StreamMetadata metadata)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTrack = null;
    // The comparison with StreamMetadata.empty() is by identity: only that exact instance counts
    // as no data, and an equal but distinct object would still be formatted.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String newline = System.getProperty("line.separator");
      // When a song title is present, it goes after a blank line: the item title, two line
      // separators, then the song name.
      if (metadata.getSongTitle().length() > 0)
        this.audio.trackInfoTitle = (this.item.getTitle() + newline + newline + metadata.getSongTitle());
      else
        this.audio.trackInfoTitle = this.item.getTitle();
      // Any non-zero status reads as online. The summary then lists the current and unique
      // listeners, the peak, the maximum and the bitrate, one per line.
      String status = metadata.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline);
      this.audio.trackInfoShoutcast = status + newline + this.audio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()) }) + newline + this.audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.getPeakListeners()) }) + newline + this.audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.getMaxListeners()) }) + newline + this.audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.getBitrate()) });
    }
    else
    {
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoShoutcast = "";
    }
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoDescription = this.item.getLocation();
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // trackInfoTask is cleared just before showDialog, so the lookup counts as finished once the
    // dialog is requested.
    this.audio.trackInfoTask = null;
    this.audio.showDialog(2);
  }
}
