/*
 * Turns stream metadata received for one item into the contents of dialog 2 and shows it. Usable
 * metadata adds the current song to the title and fills metadataText with status, listener counts
 * and bitrate, one per line. Null or the empty marker falls back to the bare title and an empty
 * text. Artist, album and year are always blanked, and infoDialogVisible is set before showDialog.
 */
package fr.NortaLia.Quran.Audio;

final class Audio28216MetadataCallback implements MetadataListener3 {
	
	final Audio28216 audio;
	final AudioItem item;
	
	Audio28216MetadataCallback(final Audio28216 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(StreamMetadata metadata) {
		audio.removeDialog(3);
		Audio28216.clearTrackInfoItem(audio);
		
		// StreamMetadata.empty() is compared by reference, so only that exact instance counts as
		// empty.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String nl = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				// For example, item title A and song B give A, two line separators, then B. An
				// empty song title leaves just A.
				audio.itemTitle = item.getTitle() + nl + nl + metadata.getSongTitle();
			} else {
				audio.itemTitle = item.getTitle();
			}
			
			// A nonzero status reads as online and zero reads as offline. Each following line
			// fills a format string from one integer field.
			audio.metadataText = new StringBuilder().append(metadata.getStatus() != 0 ? audio
					.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)).append(nl).append(audio.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(nl).append(audio.getString(
					R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(nl)
					.append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(nl).append(
							audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			audio.itemTitle = item.getTitle();
			audio.metadataText = "";
		}
		
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.itemSummary = item.getLocation();
		Audio28216.resetTrackInfoScroll(audio);
		audio.infoDialogVisible = true;
		Audio28216.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
