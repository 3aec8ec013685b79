/*
 * Callback for loaded track tags. It removes dialog 3 and clears the stored item, then fills
 * title, artist, album and year, with an empty status block and the item location. It resets
 * scroll, sets the flag and clears the task before showing dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoListener
    implements MetadataListener2
{

    final Audio25676 audio;
    final AudioItem item;

    TrackInfoListener(Audio25676 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio25676.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getLocation();
        Audio25676.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio25676.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
