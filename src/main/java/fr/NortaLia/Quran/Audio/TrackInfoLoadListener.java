/*
 * Fills the owner's track-info fields from an item and its loaded tags, after removing dialog 3
 * and clearing the pending item. It then shows dialog 2 with the stream text blanked.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoLoadListener implements MetadataListener2 {
	final Audio25660 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio25660 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void onMetadataLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio25660.clearTrackInfoItem(owner);
		
		owner.trackInfoTitle = item.getTitle();
		
		// A null trackInfo still shows the dialog, with title and location from the item and empty
		// artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getLocation();
		
		Audio25660.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		Audio25660.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
