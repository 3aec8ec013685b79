/*
 * When track info loads, removes dialog 3 and copies artist, album and year from info, or blanks
 * them when info is null. Title and location come from the item; the activity's helpers reset
 * scroll, item and task before dialog 2 is shown.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoResultCallback implements MetadataListener2
{
	final AudioItem item;
	final Audio25672 audio;

	TrackInfoResultCallback(Audio25672 ad, AudioItem item)
	{
		this.audio = ad;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoItem();
		
		audio.trackInfoTitle = item.getTitle();
		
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
		audio.trackInfoDescription = item.getLocation();
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		
		audio.clearTrackInfoTask();
		
		audio.showDialog(2);
	}
}
