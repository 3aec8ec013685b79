/*
 * Shows the track-info dialog using only what the item itself provides. It removes dialog 3,
 * clears the pending track and task, fills in title and location, blanks the other fields, scrolls
 * to the top and shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class ResetTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio25671 audio;

	ResetTrackInfoRunnable(Audio25671 ad, AudioItem item)
	{
		this.audio = ad;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTrack = null;
		audio.trackInfoTask = null;
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.getLocation();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
