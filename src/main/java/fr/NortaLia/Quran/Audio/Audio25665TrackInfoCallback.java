/*
 * Callback for a finished file metadata lookup on Audio25665; unlike the stream callback, it uses
 * the item title alone and fills artist, album and year.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Fills Audio25665's info fields from TrackInfo. A null result still shows dialog 2, with artist,
 * album and year empty.
 */
final class Audio25665TrackInfoCallback implements MetadataListener2 {
	final Audio25665 owner;
	final AudioItem item;

	Audio25665TrackInfoCallback(Audio25665 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public void onMetadataLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The pending item is cleared along with the progress dialog, so no lookup stays marked as
		// pending.
		owner.pendingTrackInfoItem = null;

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
		// The scroll goes back to 0 so the new dialog opens at the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
