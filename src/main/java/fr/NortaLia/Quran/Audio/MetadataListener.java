/*
 * Stream-metadata callback that fills the Audio25676 track-info fields and opens dialog 2. It
 * first removes dialog 3 and clears the stored item. It then builds a title and a multi-line
 * status block from the metadata. When no metadata arrived, it falls back to the item title and an
 * empty status. Artist, album and year are blanked, the description takes the item location, and
 * scroll is reset before the dialog shows.
 */
package fr.NortaLia.Quran.Audio;

final class MetadataListener implements MetadataListener3
{
    final Audio25676 audio;
    final AudioItem item;

    MetadataListener(Audio25676 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streammetadata)
    {
        audio.removeDialog(3);
        Audio25676.clearTrackInfoItem(audio);
        // The empty() result is compared by reference, so only that exact instance counts as
        // missing data.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "A" and song "B" give "A", two line separators, then "B", which
            // leaves a blank line between them.
            if(streammetadata.getSongTitle().length() > 0)
                audio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(streammetadata.getSongTitle()).toString();
            else
                audio.trackInfoTitle = item.getTitle();
            String statusText;
            StringBuilder stringbuilder;
            // Any non-zero status counts as online.
            if(streammetadata.getStatus() != 0)
                statusText = audio.getString(R.string.metadata_status_online);
            else
                statusText = audio.getString(R.string.metadata_status_offline);
            stringbuilder = new StringBuilder();
            // Five lines in order: status, current and unique listeners, peak, max, bitrate, each
            // formatted from a string resource and joined by the platform line separator.
            audio.trackInfoShoutcast = stringbuilder.append(statusText).append(lineSeparator).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(lineSeparator).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(lineSeparator).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(lineSeparator).append(audio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getLocation();
        Audio25676.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The task is cleared only after the fields are set.
        Audio25676.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
