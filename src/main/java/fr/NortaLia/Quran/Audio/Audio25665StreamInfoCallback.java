/*
 * Turns a stream status result into the text fields Audio25665's dialog reads: the title, a
 * multi-line status block in trackInfoShoutcast, and the location. It then resets the scroll,
 * flags the dialog as showing and forgets the lookup task.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows Audio25665's track-info dialog 2 built from a live stream's status, after removing the
 * progress dialog 3.
 */
final class Audio25665StreamInfoCallback implements MetadataListener3 {
	final Audio25665 owner;
	final AudioItem item;

	Audio25665StreamInfoCallback(Audio25665 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public void onMetadataReceived(StreamMetadata streamMetadata) {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;

		// Null metadata, or the shared empty instance, gives just the item title and no status.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			// Every line break below uses this system separator.
			String lineBreak = System.getProperty("line.separator");

			// A non-empty song title goes after a blank line, e.g. "Item" + sep + sep + "Song".
			if (streamMetadata.getSongTitle().length() > 0) {
				owner.trackInfoTitle = item.getTitle() + lineBreak + lineBreak + streamMetadata.getSongTitle();
			} else {
				owner.trackInfoTitle = item.getTitle();
			}

			StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online; 0 is shown as offline.
			sb.append(streamMetadata.getStatus() != 0
					? owner.getString(R.string.metadata_status_online)
					: owner.getString(R.string.metadata_status_offline));
			sb.append(lineBreak);
			// Current and unique listener counts fill one format string, in that order.
			sb.append(owner.getString(R.string.metadata_current_listeners,
					streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_bitrate, streamMetadata.getBitrate()));

			// The block holds five lines: status, current and unique listeners, peak, max and
			// bitrate.
			owner.trackInfoShoutcast = sb.toString();
		} else {
			owner.trackInfoTitle = item.getTitle();
			owner.trackInfoShoutcast = "";
		}

		// Streams carry no artist, album or year.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.getLocation();
		// A zero offset makes the scroll runnable open the new text at the top.
		owner.trackInfoScrollY = 0;

		// The flag is set before showing; the dismiss and cancel listeners clear it.
		owner.showingTrackInfo = true;
		// The task is dropped before showing, so the progress cancel listener finds nothing to
		// cancel afterwards.
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
