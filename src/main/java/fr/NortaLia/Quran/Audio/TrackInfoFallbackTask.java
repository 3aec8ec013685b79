/*
 * For Audio25655: shows track info without metadata. It clears the lookup state, takes the title
 * from the item and puts its location in trackInfoNote, blanks the other fields, resets the
 * scroll, sets showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoFallbackTask implements Runnable
{

	TrackInfoFallbackTask(Audio25655 activity1, AudioItem item1)
	{
		activity = activity1;
		item = item1;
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
        activity.trackInfoNote = item.getLocation();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
	
	final Audio25655 activity;
	final AudioItem item;
}
