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
		Audio25657.access$4400(activity);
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
		activity.trackInfoNote = item.getNote();
		Audio25657.access$4800(activity);
		activity.showingTrackInfo = true;
		Audio25657.access$5100(activity);
		activity.showDialog(2);
	}

	final AudioItem item;
}
