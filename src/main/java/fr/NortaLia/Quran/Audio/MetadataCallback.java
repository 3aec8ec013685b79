/*
 * Receives stream metadata for an item, removes dialog 3, fills the screen's track-info fields and
 * shows dialog 2. With no metadata, the title is the item's own and the stream text is empty.
 * Otherwise the song title is appended to the item title, and a multi-line block is built from
 * status, listener counts and bitrate.
 */
package fr.NortaLia.Quran.Audio;

final class MetadataCallback implements MetadataListener3 {
	final Audio25673 audio;
	final AudioItem item;

	MetadataCallback(Audio25673 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata streamMetadata) {
		audio.removeDialog(3);
		audio.clearTrackInfoItem();
		// Compares by reference with StreamMetadata.empty(), so a separate but empty object takes
		// the else branch.
		if ((streamMetadata == null)
				|| (streamMetadata == StreamMetadata.empty())) {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			StringBuilder builder;
			// Example: item title "Radio" and song "Track" give "Radio", a blank line, then
			// "Track", because two separators follow the first line.
			if (streamMetadata.getSongTitle().length() > 0) {
				builder = new StringBuilder();
				builder.append(item.getTitle()).append(lineSeparator)
						.append(lineSeparator).append(streamMetadata.getSongTitle());
				audio.trackInfoTitle = builder.toString();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			builder = new StringBuilder();
			// A status of 0 reads as offline; any other value reads as online.
			String statusText = (streamMetadata.getStatus() == 0) ? audio
					.getString(R.string.metadata_status_offline) : audio
					.getString(R.string.metadata_status_online);
			builder.append(statusText).append(lineSeparator).append(
					audio.getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamMetadata.getCurrentListeners()),
							Integer.valueOf(streamMetadata.getUniqueListeners())))
					.append(lineSeparator).append(
							audio.getString(R.string.metadata_peak_listeners,
									Integer.valueOf(streamMetadata.getPeakListeners())))
					.append(lineSeparator).append(
							audio.getString(R.string.metadata_max_listeners,
									Integer.valueOf(streamMetadata.getMaxListeners())))
					.append(lineSeparator)
					.append(
							audio.getString(R.string.metadata_bitrate, Integer
									.valueOf(streamMetadata.getBitrate())));
			audio.trackInfoShoutcast = builder.toString();
		}
		// Artist, album and year are always blanked on this path, with or without metadata.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getLocation();
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The task reference is cleared before showDialog(2), so the dialog opens with no info
		// task recorded.
		audio.clearTrackInfoTask();
		audio.showDialog(2);
	}
}
