/*
 * Runnable that discards any pending track-info lookup on Audio25661 and opens its info dialog
 * built from the item alone.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows Audio25661's dialog 2 with only the title and description, clearing every other field
 * first. Posted when the item's metadata could not be opened.
 */
final class Audio25661ShowTrackRunnable implements Runnable {
	final Audio25661 owner;
	final AudioItem item;
	
	Audio25661ShowTrackRunnable(Audio25661 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void run() {
		// Dialog 3 is removed before dialog 2 is shown so the two are not open together.
		owner.removeDialog(3);
		Audio25661.clearTrackInfoItem(owner);
		// The lookup's item and task are cleared before any field is set, so dialog 2 opens with
		// no lookup recorded.
		Audio25661.clearTrackInfoTask(owner);
		
		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// The item's location fills the description field.
		owner.trackInfoDescription = item.getLocation();
		
		// The scroll is reset so the new text is not shown at an older scroll offset.
		Audio25661.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
