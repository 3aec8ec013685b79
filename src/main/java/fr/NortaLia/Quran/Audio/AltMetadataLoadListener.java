package fr.NortaLia.Quran.Audio;

/**
 * Shows the track-info dialog 2 built from stream metadata, after removing dialog 3.
 */
final class AltMetadataLoadListener implements MetadataListener3 {
	final Audio25661 owner;
	final AudioItem item;
	
	AltMetadataLoadListener(Audio25661 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void onMetadataLoaded(StreamMetadata streamMetadata) {
		owner.removeDialog(3);
		Audio25661.access$4400(owner);
		
		// StreamMetadata.a() is compared by identity; it and null both give just the item title
		// and an empty stream text.
		if (streamMetadata != null && streamMetadata != StreamMetadata.a()) {
			String lineBreak = System.getProperty("line.separator");
			
			// A non-empty stream title goes after a blank line, e.g. "Item" + sep + sep + "Song".
			if (streamMetadata.h().length() > 0) {
				owner.trackInfoTitle = item.c() + lineBreak + lineBreak + streamMetadata.h();
			} else {
				owner.trackInfoTitle = item.c();
			}
			
			StringBuilder sb = new StringBuilder();
			// Any nonzero c() selects the online text.
			sb.append(streamMetadata.c() != 0
					? owner.getString(R.string.metadata_status_online)
					: owner.getString(R.string.metadata_status_offline));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_current_listeners,
					streamMetadata.b(), streamMetadata.f()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_peak_listeners, streamMetadata.d()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_max_listeners, streamMetadata.e()));
			sb.append(lineBreak);
			sb.append(owner.getString(R.string.metadata_bitrate, streamMetadata.g()));
			
			owner.trackInfoShoutcast = sb.toString();
		} else {
			owner.trackInfoTitle = item.c();
			owner.trackInfoShoutcast = "";
		}
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoLink = item.d();
		
		Audio25661.access$4800(owner);
		
		// The flag is set before showing; the dismiss and cancel listeners clear it.
		owner.showingTrackInfo = true;
		Audio25661.access$5100(owner);
		owner.showDialog(2);
	}
}
