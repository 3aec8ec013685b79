/*
 * Turns stream metadata received for one AudioItem into the texts of Audio26909's track-info
 * dialog. It removes dialog 3 and clears the pending item, then fills the title and a multi-line
 * status block. It blanks artist, album and year, uses the item's location as the description,
 * resets the scroll and sets the showing flag. Last it clears the task and shows dialog 2, so all
 * fields are set before that dialog is shown.
 */
package fr.NortaLia.Quran.Audio;

final class MetadataLoadedCallback
    implements MetadataListener3
{

    final Audio26909 activity;
    final AudioItem item;

    MetadataLoadedCallback(Audio26909 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streammetadata)
    {
        activity.removeDialog(3);
        Audio26909.clearTrackInfoItem(activity);
        // Null and the shared empty instance, compared by reference, both count as no metadata. In
        // that case the dialog shows only the item title and an empty status block.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song; for example "Radio", separator, separator, "Track".
            if(streammetadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(streammetadata.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            // A status of 0 reads as offline and any other value as online. Lines for current and
            // unique listeners, peak listeners, max listeners and bitrate follow, each separated
            // by the platform line separator.
            activity.trackInfoShoutcast = (new StringBuilder()).append(streammetadata.getStatus() == 0 ? activity.getString(R.string.metadata_status_offline) : activity.getString(R.string.metadata_status_online)).append(lineSeparator).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Blanked so no tag text from a previously shown item stays in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getLocation();
        Audio26909.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio26909.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
