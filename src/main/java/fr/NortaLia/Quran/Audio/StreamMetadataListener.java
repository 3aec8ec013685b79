/*
 * Stream-metadata callback for Audio26663. It removes dialog 3, clears the stored item and fills
 * the track_info fields. With metadata it builds the title and a five-line status block; without
 * it, it uses the item title and an empty status. It then clears the scroll and the current task
 * before showing dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class StreamMetadataListener implements MetadataListener3 {

	final Audio26663 audio;
	final AudioItem item;

	StreamMetadataListener(Audio26663 audio1, AudioItem audioitem) {

		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata streammetadata) {

		audio.removeDialog(3);
		Audio26663.clearTrackInfoItem(audio);

		// Only the very instance returned by empty() counts as no data, because the check compares
		// references.
		if (streammetadata != null && streammetadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// Example: item "A" with song "B" becomes "A", two separators, "B".
			if (streammetadata.getSongTitle().length() > 0) {
				audio.track_info_title = (new StringBuilder())
						.append(item.getTitle()).append(lineSeparator)
						.append(lineSeparator).append(streammetadata.getSongTitle()).toString();

			} else {
				audio.track_info_title = item.getTitle();
			}

			String statusText;
			// A status of 0 means offline, and every other value means online.
			if (streammetadata.getStatus() != 0) {
				statusText = audio.getString(R.string.metadata_status_online);
			} else {
				statusText = audio.getString(R.string.metadata_status_offline);
			}

			StringBuilder stringbuilder = new StringBuilder();
			// Line order: status, current and unique listeners, peak, max, bitrate, joined with
			// the platform separator.
			audio.track_info_shoutcast = stringbuilder
					.append(statusText)
					.append(lineSeparator)
					.append(audio.getString(
							R.string.metadata_current_listeners, new Object[] {
									Integer.valueOf(streammetadata.getCurrentListeners()),
									Integer.valueOf(streammetadata.getUniqueListeners()) }))
					.append(lineSeparator)
					.append(audio.getString(R.string.metadata_peak_listeners,
							new Object[] { Integer.valueOf(streammetadata
									.getPeakListeners()) })).append(lineSeparator)
					.append(audio.getString(R.string.metadata_max_listeners,
							new Object[] { Integer.valueOf(streammetadata
									.getMaxListeners()) })).append(lineSeparator)
					.append(audio.getString(R.string.metadata_bitrate,
							new Object[] { Integer.valueOf(streammetadata
									.getBitrate()) })).toString();

		} else {

			audio.track_info_title = item.getTitle();
			audio.track_info_shoutcast = "";

		}

		// These fields are blanked on both branches so values from an earlier item never linger.
		audio.track_info_artist = "";
		audio.track_info_album = "";
		audio.track_info_year = "";
		audio.track_info_description = item.getLocation();

		Audio26663.clearTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio26663.clearCurrentTask(audio);
		audio.showDialog(2);
	}
}
