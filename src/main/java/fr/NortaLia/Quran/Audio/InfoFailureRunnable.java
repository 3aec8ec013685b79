/*
 * Gives the same dialog as ItemInfoCallback does for a null result, but as a Runnable rather than
 * a metadata listener.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows Audio27230's dialog 2 with only the title and description, clearing every other field
 * first. Posted when the item's bundled file could not be opened.
 */
final class InfoFailureRunnable implements Runnable {
	final Audio27230 owner;
	final AudioItem item;

	InfoFailureRunnable(Audio27230 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.trackInfoItem = null;
		owner.infoTask = null;

		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getLocation();
		// The new content starts scrolled to the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
