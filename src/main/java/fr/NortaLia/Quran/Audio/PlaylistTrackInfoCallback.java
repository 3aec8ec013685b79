/*
 * Fills Audio26909's track-info fields from tag info loaded for one item. It removes dialog 3 and
 * clears the pending item, sets the title, artist, album, year and location, resets the scroll,
 * sets the showing flag, clears the task and shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class PlaylistTrackInfoCallback
    implements MetadataListener2
{

    final Audio26909 activity;
    final AudioItem item;

    PlaylistTrackInfoCallback(Audio26909 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio26909.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null TrackInfo still opens the dialog, with blank tag fields and only the title and
        // location filled in.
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
        // The stream status block is blanked so text from an earlier stream does not carry over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getLocation();
        Audio26909.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio26909.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
