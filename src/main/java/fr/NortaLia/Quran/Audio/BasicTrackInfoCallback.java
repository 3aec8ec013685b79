/*
 * Fills the activity's track-info fields once metadata for one item has loaded, then swaps dialog
 * 3 for dialog 2. The title and description always come from the item. Null metadata leaves
 * artist, album and year empty, and the Shoutcast text is always cleared.
 */
package fr.NortaLia.Quran.Audio;

final class BasicTrackInfoCallback
	implements MetadataListener2
{
	final Audio25657 activity;

	BasicTrackInfoCallback(Audio25657 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.getTitle();
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.getArtist();
			activity.trackInfoAlbum = trackinfo.getAlbum();
			activity.trackInfoYear = trackinfo.getYear();
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getLocation();
		// Scroll is reset to 0 so that ScrollRunnable puts the new dialog at its top.
		activity.trackInfoScrollY = 0;
		// Set before showDialog; the reset-flag listeners clear it again on click or cancel.
		activity.showingTrackInfo = true;
		activity.currentTask = null;
		activity.showDialog(2);
	}

	final AudioItem item;
}
