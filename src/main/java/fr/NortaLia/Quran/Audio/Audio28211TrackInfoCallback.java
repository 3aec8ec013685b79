/*
 * Takes loaded track details for one item and shows them in dialog 2. It removes dialog 3, clears
 * the stored item, and copies the title, artist, album and year, using empty strings when details
 * is null. It blanks metadataText, sets the location and scroll, and finally clears the task and
 * shows the dialog.
 */
package fr.NortaLia.Quran.Audio;

final class Audio28211TrackInfoCallback implements MetadataListener2 {
	
	final Audio28211 audio;
	final AudioItem item;
	
	Audio28211TrackInfoCallback(final Audio28211 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackInfo details) {
		audio.removeDialog(3);
		Audio28211.clearTrackInfoItem(audio);
		audio.itemTitle = item.getTitle();
		
		if (details != null) {
			audio.trackArtist = details.getArtist();
			audio.trackAlbum = details.getAlbum();
			audio.trackYear = details.getYear();
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		
		audio.metadataText = "";
		audio.itemSummary = item.getLocation();
		Audio28211.resetTrackInfoScroll(audio);
		audio.infoDialogVisible = true;
		Audio28211.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
