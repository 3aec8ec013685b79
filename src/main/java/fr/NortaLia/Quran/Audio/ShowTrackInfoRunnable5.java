/*
 * Shows track info for one item without metadata. It removes dialog 3, clears the pending item and
 * task, and fills only title and path from the item while blanking the other fields. Then it
 * resets the scroll and sets showingTrackInfo before showing dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class ShowTrackInfoRunnable5 implements Runnable {
	final Audio28055 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable5(Audio28055 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		
        Audio28055.clearTrackInfoItem(activity);
        Audio28055.clearTrackInfoTask(activity);
        
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoPath = item.getLocation();
        
        Audio28055.resetTrackInfoScroll(activity);
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
	}
}
