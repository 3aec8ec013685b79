/*
 * Takes loaded track details, removes dialog 3, fills the screen's title, artist, album and year,
 * and shows dialog 2. A null result blanks artist, album and year. The stream text is always empty
 * and the description is the item's location.
 */
package fr.NortaLia.Quran.Audio;

final class TrackDetailsCallback implements MetadataListener2 {
	final Audio25673 audio;
	final AudioItem item;

	TrackDetailsCallback(Audio25673 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo
					.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getLocation();
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoTask();
		audio.showDialog(2);
	}
}
