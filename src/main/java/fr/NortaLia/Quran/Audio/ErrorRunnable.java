/*
 * Fills Audio28171's info fields for one item with only its title and location, then shows dialog
 * 2 after removing dialog 3.
 */
package fr.NortaLia.Quran.Audio;

final class ErrorRunnable implements Runnable {
	
	final Audio28171 activity;
	final AudioItem item;
	
	ErrorRunnable(final Audio28171 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the info dialog with only title and description. Unlike the details callback, artist,
	 * album, year and shoutcast text are always blank here.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The pending item and task references are dropped before the fields are set.
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getLocation();
		// The dialog starts scrolled back to the top for the new content.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
