/*
 * Callback run when a track metadata lookup for Audio25661 finishes; it copies the result into the
 * owner's info fields, then opens the info dialog.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Fills Audio25661's info fields from TrackInfo. A null result still shows dialog 2, with artist,
 * album and year empty.
 */
final class Audio25661TrackInfoCallback implements MetadataListener2 {
	final Audio25661 owner;
	final AudioItem item;
	
	Audio25661TrackInfoCallback(Audio25661 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void onMetadataLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The pending item is cleared at once, but the task only just before showing, while the
		// show runnable clears both up front.
		Audio25661.clearTrackInfoItem(owner);
		
		owner.trackInfoTitle = item.getTitle();
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Track metadata never fills the shoutcast field.
		owner.trackInfoShoutcast = "";
		// The item's location is shown as the description.
		owner.trackInfoDescription = item.getLocation();
		
		Audio25661.resetTrackInfoScroll(owner);
		
		// The flag is set before showing; the dismiss listeners clear it.
		owner.showingTrackInfo = true;
		Audio25661.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
