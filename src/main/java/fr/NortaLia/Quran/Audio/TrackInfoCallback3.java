/*
 * Fills Audio28055's track-info fields from tag data loaded for one item, then shows dialog 2.
 * Title and path always come from the item. Artist, album and year come from trackInfo, or are
 * blanked when it is null, and the stream field is always cleared. The pending item is cleared
 * first and the task reference just before the dialog opens.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoCallback3 implements MetadataListener2 {
	final Audio28055 activity;
	final AudioItem item;
	
	TrackInfoCallback3(Audio28055 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        
        activity.removeDialog(3);
        
        Audio28055.clearTrackInfoItem(activity);
		
        activity.trackInfoTitle = item.getTitle();
        
        // A null trackInfo means no tags were loaded; blanking the three fields keeps values from
        // a previous item out of the dialog.
        if (trackInfo != null) {

            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoPath = item.getLocation();
        
        Audio28055.resetTrackInfoScroll(activity);
        
        activity.showingTrackInfo = true;
        Audio28055.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
