/*
 * Receives stream metadata for one audio item, fills the screen's track-info fields and swaps
 * dialog 3 for dialog 2. Album, artist and year are cleared, the note becomes the item's location
 * and the scroll resets to the top. currentTask and gettingTrackInfo are cleared so another
 * request can start.
 */
package fr.NortaLia.Quran.Audio;

final class StreamInfoCallback implements MetadataListener3 {
	final Audio25655 audio;
	final AudioItem item;

	StreamInfoCallback(Audio25655 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(final StreamMetadata streamMetadata) {
		this.audio.removeDialog(3);
		this.audio.gettingTrackInfo = null;
		// The comparison with StreamMetadata.empty() is by reference, so only that exact instance
		// counts as empty.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			final String ls = System.getProperty("line.separator");
			// For item "Radio" and song "Song", the title becomes "Radio", two line separators,
			// then "Song".
			if (streamMetadata.getSongTitle().length() > 0) {
				this.audio.trackInfoTitle = this.item.getTitle() + ls + ls + streamMetadata.getSongTitle();
			} else {
				this.audio.trackInfoTitle = this.item.getTitle();
			}
			final StringBuilder sb = new StringBuilder();
			String streamStatus;
			// Any nonzero status counts as online.
			if (streamMetadata.getStatus() != 0) {
				streamStatus = this.audio.getString(R.string.metadata_status_online);
			} else {
				streamStatus = this.audio.getString(R.string.metadata_status_offline);
			}
			// One line each for status, current and unique listeners, peak, maximum and bitrate,
			// joined by the platform line separator.
			this.audio.trackInfoShoutcast = sb.append(streamStatus).append(ls).append(this.audio.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(),
					streamMetadata.getUniqueListeners())).append(ls).append(this.audio.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners())).append(ls)
					.append(this.audio.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners())).append(ls)
					.append(this.audio.getString(R.string.metadata_bitrate, streamMetadata.getBitrate())).toString();
		} else {
			this.audio.trackInfoTitle = this.item.getTitle();
			this.audio.trackInfoShoutcast = "";
		}
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoNote = this.item.getLocation();
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.currentTask = null;
		this.audio.showDialog(2);
	}
}
