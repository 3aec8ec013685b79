/*
 * A metadata listener that turns loaded TrackInfo for one item into Audio28171's info dialog.
 * Artist, album and year come from the details; title and location come from the item. It shows
 * dialog 2 after removing dialog 3.
 */
package fr.NortaLia.Quran.Audio;

final class ItemCallback implements MetadataListener2 {
	
	final Audio28171 activity;
	final AudioItem item;
	
	ItemCallback(final Audio28171 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Null details still open the info dialog with the item's title and description, with artist,
	 * album and year left empty.
	 */
	@Override
	public final void onMetadataLoaded(final TrackInfo details) {
		activity.removeDialog(3);
		// pendingTrackInfoItem is cleared here, but trackInfoTask only after the fields, just
		// before showDialog.
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		
		if (details != null) {
			activity.trackInfoArtist = details.getArtist();
			activity.trackInfoAlbum = details.getAlbum();
			activity.trackInfoYear = details.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Track metadata carries no stream status, so the shoutcast field is always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getLocation();
		// Content is filled before the visibility flag and showDialog(2), so the dialog opens with
		// this item's fields.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
