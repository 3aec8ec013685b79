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
		Audio25657.access$4400(activity);
		Audio25657.access$5100(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoNote = item.getNote();
		Audio25657.access$4800(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio25657 activity;
	final AudioItem item;
}
