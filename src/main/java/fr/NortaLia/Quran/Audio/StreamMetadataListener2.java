/*
 * Fills Audio27295's track-info fields from stream metadata and shows dialog 2, after removing
 * dialog 3 and clearing the pending item. With usable metadata the title gains the song title, and
 * the shoutcast field gets five lines: status, current and unique listeners, peak, maximum and
 * bitrate. With null or the empty metadata, only the plain title is set. The task reference is
 * cleared just before the dialog is shown.
 */
package fr.NortaLia.Quran.Audio;

    final class StreamMetadataListener2 implements MetadataListener3 {
        final Audio27295 activity;
       final AudioItem item;

       StreamMetadataListener2(Audio27295 a, AudioItem i) { activity = a; item = i; }

        @Override
        public final void onMetadataReceived(StreamMetadata metadata) {
            activity.removeDialog(3);
            Audio27295.clearTrackInfoItem(activity);

            // Build the title with shoutcast info if available
            if (metadata != null && metadata != StreamMetadata.empty()) {
                // Lines are joined with the platform line separator; e.g. title "Radio" and song
                // "Track" become "Radio", a blank line, then "Track".
                String nl = System.getProperty("line.separator");

                // An empty song title keeps the plain item title.
                if (metadata.getSongTitle().length() > 0) {
                    activity.trackInfoTitle = item.getTitle()
                        + nl + nl
                        + metadata.getSongTitle();
                }
                else {
                    activity.trackInfoTitle = item.getTitle();
                }

                // Any nonzero status counts as online; each value is formatted into its own string
                // resource.
                activity.trackInfoShoutcast =
                    (metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + nl +
                    activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + nl +
                    activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + nl +
                    activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + nl +
                    activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
            }
            else {
                activity.trackInfoTitle = item.getTitle();
                activity.trackInfoShoutcast = "";
            }

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoDescription = item.getLocation();

            Audio27295.resetTrackInfoScroll(activity);

            activity.showingTrackInfo = true;
            Audio27295.clearTrackInfoTask(activity);
            activity.showDialog(2);
        }
    }
