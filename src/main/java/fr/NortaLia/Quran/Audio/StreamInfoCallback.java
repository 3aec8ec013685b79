package fr.NortaLia.Quran.Audio;

final class StreamInfoCallback implements StreamMetadataListener {
	final Audio25655 audio;
	final AudioItem item;

	StreamInfoCallback(Audio25655 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamMetadata streamMetadata) {
		this.audio.removeDialog(3);
		Audio25655.access$4400(this.audio);
		// Compared by identity with the shared empty instance; either case shows only the item
		// title.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			final String ls = System.getProperty("line.separator");
			// The song title sits two line breaks below the item title.
			if (streamMetadata.getSongTitle().length() > 0) {
				this.audio.infoTitle = this.item.getTitle() + ls + ls + streamMetadata.getSongTitle();
			} else {
				this.audio.infoTitle = this.item.getTitle();
			}
			final StringBuilder sb = new StringBuilder();
			String streamStatus;
			// Any nonzero status counts as online.
			if (streamMetadata.getStatus() != 0) {
				streamStatus = this.audio.getString(R.string.metadata_status_online);
			} else {
				streamStatus = this.audio.getString(R.string.metadata_status_offline);
			}
			this.audio.infoDetails = sb.append(streamStatus).append(ls).append(this.audio.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(),
					streamMetadata.getUniqueListeners())).append(ls).append(this.audio.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners())).append(ls)
					.append(this.audio.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners())).append(ls)
					.append(this.audio.getString(R.string.metadata_bitrate, streamMetadata.getBitrate())).toString();
		} else {
			this.audio.infoTitle = this.item.getTitle();
			this.audio.infoDetails = "";
		}
		// Streams carry no album, artist or year, so these are cleared on both paths.
		this.audio.infoAlbum = "";
		this.audio.infoArtist = "";
		this.audio.infoYear = "";
		this.audio.infoPath = this.item.getPath();
		Audio25655.access$4800(this.audio);
		this.audio.infoPending = true;
		Audio25655.access$5100(this.audio);
		// Shown last, after every info field and the pending flag are set.
		this.audio.showDialog(2);
	}
}
