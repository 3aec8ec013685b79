/*
 * Called with a live stream's status. It fills Audio28171-style trackInfo fields on Audio27282
 * from the item and the metadata, resets the info scroll, and swaps the waiting dialog 3 for the
 * info dialog 2.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Fills the track info fields from a live stream's status and opens dialog 2 after removing
 * dialog 3.
 */
final class RemoteInfoListener implements MetadataListener3 {
    final Audio27282 activity;
    final AudioItem item;

    RemoteInfoListener(Audio27282 a, AudioItem i) { activity = a; item = i; }

    /**
     * Null metadata, or the shared empty instance, shows just the item title. Otherwise the song
     * title follows after a blank line, and the stream status fills the shoutcast field.
     */
    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        activity.removeDialog(3);
        // Dialog 3 is removed and the pending item cleared first, so the info dialog replaces the
        // waiting state in every case.
        Audio27282.clearTrackInfoItem(activity);

        // The comparison is by identity, so only the shared empty instance counts, not some other
        // metadata with the same values.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else {
            // The platform line separator is used for every break in both text fields.
            String separator = System.getProperty("line.separator");
            // For item title "Radio" and song "Song", the title becomes "Radio", a separator
            // twice, then "Song".
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Any non-zero status shows as online; only 0 shows as offline.
            String status = activity.getString(metadata.getStatus() != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Five lines: the status, current and unique listeners, peak, maximum, and bitrate,
            // each taken from a string resource.
            activity.trackInfoShoutcast = status + separator
                    + activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + separator
                    + activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + separator
                    + activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + separator
                    + activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }

        // Streams carry no album, artist or year, so these fields are blanked.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The item's location fills the description field.
        activity.trackInfoDescription = item.getLocation();

        Audio27282.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        // The task is cleared before the dialog opens, so the finished lookup is no longer held.
        Audio27282.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
