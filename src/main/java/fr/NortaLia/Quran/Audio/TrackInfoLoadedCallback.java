package fr.NortaLia.Quran.Audio;

/**
 * Fills the track info fields from loaded tag data, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadedCallback implements MetadataListener2
{
	final AudioItem item;
	final Audio25671 audio;

	TrackInfoLoadedCallback(Audio25671 ad, AudioItem item)
	{
		this.audio = ad;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio25671.access$4400(audio);
		
		audio.trackInfoTitle = item.getTitle();
		
		// A null result still shows the dialog, with artist, album and year left blank.
		if(info != null)
		{
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoYear = info.getYear();
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";

		audio.trackInfoDetails = item.getDetails();
		Audio25671.access$4800(audio);
		audio.showingTrackInfo = true;
		
		Audio25671.access$5100(audio);
		
		audio.showDialog(2);
	}
}
