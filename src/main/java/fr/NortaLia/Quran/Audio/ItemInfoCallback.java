/*
 * Clears Audio27230's pending item when TrackInfo for one item has loaded. It writes the info
 * fields from the item and the result, drops infoTask and opens dialog 2 after removing dialog 3.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Fills Audio27230's info fields from TrackInfo. A null result still shows dialog 2, with artist,
 * album and year empty.
 */
final class ItemInfoCallback implements MetadataListener2 {
	final Audio27230 owner;
	final AudioItem item;

	ItemInfoCallback(Audio27230 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public void onMetadataLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The pending item is cleared first; infoTask is cleared only just before showDialog.
		owner.trackInfoItem = null;

		owner.trackInfoTitle = item.getTitle();

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is always blank for track metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getLocation();
		// The new content starts scrolled to the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
	}
}
