/*
 * Shows track info for an item without metadata. It clears the lookup state, takes the title and
 * description from the item, blanks the other fields, resets the scroll, sets showingTrackInfo and
 * swaps dialog 3 for dialog 2. The result matches BasicTrackInfoCallback given null metadata.
 */
package fr.NortaLia.Quran.Audio;

final class PlainTrackInfoFallbackTask
	implements Runnable
{

	PlainTrackInfoFallbackTask(Audio25657 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.currentTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getLocation();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio25657 activity;
	final AudioItem item;
}
