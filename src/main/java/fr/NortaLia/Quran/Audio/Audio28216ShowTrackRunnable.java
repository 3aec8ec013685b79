/*
 * Shows dialog 2 for an item with just its title and location. It removes dialog 3, clears the
 * stored track-info item and task, and blanks artist, album, year and metadata. It then resets the
 * scroll offset and sets infoDialogVisible before calling showDialog.
 */
package fr.NortaLia.Quran.Audio;

final class Audio28216ShowTrackRunnable implements Runnable {
	
	final Audio28216 audio;
	final AudioItem item;
	
	Audio28216ShowTrackRunnable(final Audio28216 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio28216.clearTrackInfoItem(audio);
		Audio28216.clearTrackInfoTask(audio);
		audio.itemTitle = item.getTitle();
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.metadataText = "";
		audio.itemSummary = item.getLocation();
		Audio28216.resetTrackInfoScroll(audio);
		audio.infoDialogVisible = true;
		audio.showDialog(2);
	}
}
