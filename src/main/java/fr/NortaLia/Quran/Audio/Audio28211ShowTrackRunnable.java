/*
 * Shows dialog 2 for an item with just its title and location. It removes dialog 3, clears the
 * stored track-info item and task, and blanks artist, album, year and metadata. It then resets the
 * scroll offset and sets infoDialogVisible before calling showDialog.
 */
package fr.NortaLia.Quran.Audio;

final class Audio28211ShowTrackRunnable implements Runnable {
	
	final Audio28211 audio;
	final AudioItem item;
	
	Audio28211ShowTrackRunnable(final Audio28211 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio28211.clearTrackInfoItem(audio);
		Audio28211.clearTrackInfoTask(audio);
		audio.itemTitle = item.getTitle();
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.metadataText = "";
		audio.itemSummary = item.getLocation();
		Audio28211.resetTrackInfoScroll(audio);
		audio.infoDialogVisible = true;
		audio.showDialog(2);
	}
}
