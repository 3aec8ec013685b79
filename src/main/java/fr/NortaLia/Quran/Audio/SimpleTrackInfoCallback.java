/*
 * For Audio25655: fills track-info fields from loaded metadata, then swaps dialog 3 for dialog 2.
 * The title comes from the item, and the item's location goes to trackInfoNote. Null metadata
 * leaves artist, album and year empty, and the Shoutcast text is always cleared.
 */
package fr.NortaLia.Quran.Audio;

final class SimpleTrackInfoCallback implements MetadataListener2
{
	final Audio25655 activity;
	final AudioItem item;
	
	SimpleTrackInfoCallback(Audio25655 activity1, AudioItem item1)
	{
		activity = activity1;
		item = item1;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo track)
	{
		activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.getTitle();
        if(track != null)
        {
        	activity.trackInfoArtist = track.getArtist();
        	activity.trackInfoAlbum = track.getAlbum();
        	activity.trackInfoYear = track.getYear();
        } else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoNote = item.getLocation();
        // A reset to 0 makes ScrollToLastPosition open the dialog at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.currentTask = null;
        activity.showDialog(2);
	}
}
