/*
 * Presents track info for an item without any metadata lookup. Dialog 3 and the owner's pending
 * item and task are cleared, the title and location come from the item, and showingTrackInfo is
 * set before showDialog(2).
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows dialog 2 with only the title and description, clearing every other field first.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio25660 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio25660 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio25660.clearTrackInfoItem(owner);
		Audio25660.clearTrackInfoTask(owner);
		
		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getLocation();
		
		Audio25660.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
