/*
 * Shows dialog 2 with only the item's title and location after removing dialog 3, leaving artist,
 * album, year and stream text empty. Item and task references are cleared first.
 */
package fr.NortaLia.Quran.Audio;

final class TrackLoadRunnable implements Runnable {
	final Audio25673 audio;
	final AudioItem item;

	TrackLoadRunnable(Audio25673 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoItem();
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getLocation();
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
