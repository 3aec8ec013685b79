package fr.NortaLia.Quran.Audio;

/**
 * Shows dialog 2 with only the item's title and details. Every tag field is blanked so no value
 * from an earlier track remains.
 */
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
		Audio25671.access$4400(audio);
		Audio25671.access$5100(audio);
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDetails = item.getDetails();
		Audio25671.access$4800(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
