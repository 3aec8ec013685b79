/*
 * Turns stream metadata for one item into the screen's track-info fields and opens dialog 2. It
 * removes dialog 3, clears the pending item, then builds the title and a multi-line stream
 * summary. Artist, album and year are blanked, and the item location becomes the description.
 * After resetting the scroll and setting showingTrackInfo, it clears the task reference and calls
 * showDialog(2).
 */
package fr.NortaLia.Quran.Audio;

final class MetadataCallback2
        implements MetadataListener3 {
    MetadataCallback2(Audio26694 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {

        audio.removeDialog(3);

        audio.clearTrackInfoItem();

        // Compares by reference against the instance StreamMetadata.empty() returns. Null or that
        // instance yields just the item title and an empty summary.
        if (metadata == null || metadata == StreamMetadata.empty()) {

            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            String sep = System.getProperty("line.separator");
            // A non-empty song title follows a blank line: title "A" and song "B" give "A\n\nB"
            // when the separator is "\n".
            if (metadata.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle()
                        + sep + sep
                        + metadata.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            StringBuilder shoutcast = new StringBuilder();

            String status;
            // Any non-zero status counts as online.
            if (metadata.getStatus() != 0) {
                status = audio.getString(R.string.metadata_status_online);
            } else {
                status = audio.getString(R.string.metadata_status_offline);
            }

            // Five lines joined by the separator, with none trailing: status, current and unique
            // listeners, peak listeners, max listeners, and bitrate.
            shoutcast.append(status)
                    .append(sep)
                    .append(audio.getString(R.string.metadata_current_listeners,
                        Integer.valueOf(metadata.getCurrentListeners()),
                        Integer.valueOf(metadata.getUniqueListeners())))
                    .append(sep)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(metadata.getPeakListeners())))
                    .append(sep)
                    .append(audio.getString(R.string.metadata_max_listeners,
                        Integer.valueOf(metadata.getMaxListeners())))
                    .append(sep)
                    .append(audio.getString(R.string.metadata_bitrate,
                        Integer.valueOf(metadata.getBitrate())));
            audio.trackInfoShoutcast = shoutcast.toString();
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getLocation();
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoTask();
        audio.showDialog(2);
    }

    final Audio26694 audio;
    final AudioItem item;
}
