/*
 * Receives stream metadata for one audio item and turns it into the text fields of Audio25663's
 * track-info dialog, then shows dialog 2 after removing dialog 3. The title is the item title,
 * plus the song title when there is one. A multi-line block of online status, listener counts and
 * bitrate is built from localized strings. Every field is written before showDialog(2), so the
 * dialog opens with this item's values.
 */
package fr.NortaLia.Quran.Audio;

final class DownloadCallback
    implements MetadataListener3 {
    /**
     * The activity whose dialog fields are written, and the item whose title and location fill
     * them.
     */
    final Audio25663 audio;
    final AudioItem item;

    DownloadCallback(Audio25663 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * Null metadata, or the shared empty instance, shows just the item title. Otherwise the song
     * title follows after a blank line, and the stream status fills the shoutcast field.
     */
    public final void onMetadataReceived(StreamMetadata streammetadata) {
        audio.removeDialog(3);
        Audio25663.clearTrackInfoItem(audio);
        if (streammetadata == null || streammetadata == StreamMetadata.empty()) {
            audio.trackTitle = item.getTitle();
            audio.trackShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (streammetadata.getSongTitle().length() > 0)
                audio.trackTitle = item.getTitle() + separator + separator + streammetadata.getSongTitle();
            else
                audio.trackTitle = item.getTitle();
            String status;
            // Any non-zero status reads as online; only 0 reads as offline.
            if (streammetadata.getStatus() != 0)
                status = audio.getString(R.string.metadata_status_online);
            else
                status = audio.getString(R.string.metadata_status_offline);
            // Five lines joined by the separator: status, current and unique listeners, peak, max,
            // then bitrate, each filled through getString format arguments.
            audio.trackShoutcast = status + separator
                    + audio.getString(R.string.metadata_current_listeners, streammetadata.getCurrentListeners(), streammetadata.getUniqueListeners()) + separator
                    + audio.getString(R.string.metadata_peak_listeners, streammetadata.getPeakListeners()) + separator
                    + audio.getString(R.string.metadata_max_listeners, streammetadata.getMaxListeners()) + separator
                    + audio.getString(R.string.metadata_bitrate, streammetadata.getBitrate());
        }
        // Streams carry no album, artist or year, so these fields are blanked.
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackYear = "";
        // The item location fills the description in both branches.
        audio.trackDescription = item.getLocation();
        Audio25663.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio25663.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
