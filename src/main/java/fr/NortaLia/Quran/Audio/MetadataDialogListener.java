/*
 * Turns stream metadata for one item into the activity's track-info fields and shows dialog 2,
 * after closing dialog 3 and clearing the pending item. With usable metadata the title gains the
 * song name and a Shoutcast text block is built; otherwise only the item title is used.
 */
package fr.NortaLia.Quran.Audio;

final class MetadataDialogListener implements MetadataListener3{
    final AudioItem item;
    final Audio28287 audio;
    
    MetadataDialogListener(final Audio28287 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataReceived(final StreamMetadata streamMetadata) {
        this.audio.removeDialog(3);
        Audio28287.clearTrackInfoItem(this.audio);
        // A null result and the shared StreamMetadata.empty() instance, compared by reference,
        // both take the title-only path.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            // The song title follows after a blank line: item title, two line separators, then the
            // song title.
            if (streamMetadata.getSongTitle().length() > 0) {
                this.audio.trackInfoTitle = new StringBuilder().append(this.item.getTitle()).append(property).append(property).append(streamMetadata.getSongTitle()).toString();
            }
            else {
                this.audio.trackInfoTitle = this.item.getTitle();
            }
            // Five lines joined by the line separator, with none at the end: online or offline
            // depending on a nonzero status, current and unique listeners, peak, max, and bitrate.
            this.audio.trackInfoShoutcast = new StringBuilder().append((streamMetadata.getStatus() != 0) ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)).append(property).append(this.audio.getString(R.string.metadata_current_listeners, new Object[] { streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners() })).append(property).append(this.audio.getString(R.string.metadata_peak_listeners, new Object[] { streamMetadata.getPeakListeners() })).append(property).append(this.audio.getString(R.string.metadata_max_listeners, new Object[] { streamMetadata.getMaxListeners() })).append(property).append(this.audio.getString(R.string.metadata_bitrate, new Object[] { streamMetadata.getBitrate() })).toString();
        }
        else {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied on this path, and the item's location fills
        // the description.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getLocation();
        Audio28287.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        // clearTrackInfoTask runs after showingTrackInfo is set and before the dialog is shown.
        Audio28287.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
