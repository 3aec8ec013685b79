/*
 * Turns a stream-metadata reply for one item into the owner's track-info fields, then shows dialog
 * 2 after removing dialog 3 and clearing the owner's pending item. With real metadata, the song
 * name is appended to the title and the stream text lists status, listener counts and bitrate.
 * Otherwise only the item's title and location are used. Every field is assigned before
 * showingTrackInfo is set and showDialog(2) is called.
 */
package fr.NortaLia.Quran.Audio;

final class AltMetadataLoadListener implements MetadataListener3 {
	final Audio25661 owner;
	final AudioItem item;
	
	AltMetadataLoadListener(Audio25661 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void onMetadataReceived(StreamMetadata streamMetadata) {
		owner.removeDialog(3);
		Audio25661.clearTrackInfoItem(owner);
		
		// StreamMetadata.empty() is compared by identity; it and null both give just the item title
		// and an empty stream text.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			String lineBreak = System.getProperty("line.separator");
			
			// Example: item title "Station" with song "Live set" gives "Station", a blank line,
			// then "Live set". An empty song title leaves just "Station".
			if (streamMetadata.getSongTitle().length() > 0) {
				owner.trackInfoTitle = item.getTitle() + lineBreak + lineBreak + streamMetadata.getSongTitle();
			} else {
				owner.trackInfoTitle = item.getTitle();
			}
			
			StringBuilder sb = new StringBuilder();
			// Any nonzero getStatus() selects the online text.
			sb.append(streamMetadata.getStatus() != 0
					? owner.getString(R.string.metadata_status_online)
					: owner.getString(R.string.metadata_status_offline));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_current_listeners,
					streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_bitrate, streamMetadata.getBitrate()));
			
			owner.trackInfoShoutcast = sb.toString();
		} else {
			owner.trackInfoTitle = item.getTitle();
			owner.trackInfoShoutcast = "";
		}
		
		// None of these three is read from the metadata, so they are blanked to keep values from
		// an earlier item from remaining.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.getLocation();
		
		Audio25661.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		Audio25661.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
