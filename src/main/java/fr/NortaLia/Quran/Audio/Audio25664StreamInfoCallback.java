/*
 * Fills the owner's track info fields from stream metadata and opens dialog 2. With no metadata
 * only the item title is shown; otherwise the title gains the song title after a blank line, and a
 * status block lists online state, listeners, peak, maximum and bitrate, each on its own line.
 * Artist, album and year are always cleared.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25664StreamInfoCallback
    implements MetadataListener3 {
    final Audio25664 audio;
    final AudioItem item;

    Audio25664StreamInfoCallback(Audio25664 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    public final void onMetadataReceived(StreamMetadata streammetadata) {
        audio.removeDialog(3);
        Audio25664.clearTrackInfoItem(audio);
        // The empty() check compares references, so only that exact instance counts as missing
        // metadata.
        if (streammetadata == null || streammetadata == StreamMetadata.empty()) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // Example: item title Radio and song title X give Radio, two line separators, then X;
            // an empty song title leaves just Radio.
            if (streammetadata.getSongTitle().length() > 0)
                audio.trackInfoTitle = (new StringBuilder(String.valueOf(item.getTitle()))).append(separator).append(separator).append(streammetadata.getSongTitle()).toString();
            else
                audio.trackInfoTitle = item.getTitle();
            String status;
            // Any non-zero status counts as online.
            if (streammetadata.getStatus() != 0)
                status = audio.getString(R.string.metadata_status_online);
            else
                status = audio.getString(R.string.metadata_status_offline);
            audio.trackInfoShoutcast = (new StringBuilder(String.valueOf(status))).append(separator).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
            		Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(separator).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
            		Integer.valueOf(streammetadata.getPeakListeners())
            })).append(separator).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
            		Integer.valueOf(streammetadata.getMaxListeners())
            })).append(separator).append(audio.getString(R.string.metadata_bitrate, new Object[] {
            		Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        }
        // These are cleared in both branches, since stream metadata carries no artist, album or
        // year.
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getLocation();
        Audio25664.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio25664.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
