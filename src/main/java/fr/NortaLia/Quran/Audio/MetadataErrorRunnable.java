/*
 * Fills Audio25665's track info fields from the AudioItem alone and opens dialog 2 after closing
 * dialog 3.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows Audio25665's dialog 2 with only the title and description, clearing every other field
 * first. Posted when the item's bundled file could not be opened.
 */
final class MetadataErrorRunnable implements Runnable {
	final Audio25665 owner;
	final AudioItem item;

	MetadataErrorRunnable(Audio25665 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getLocation();
		owner.trackInfoScrollY = 0;

		// OkListener sets showingTrackInfo back to false when a button of the dialog is pressed.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
