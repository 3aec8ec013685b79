/*
 * Fills Audio26905's track-info fields from tag info loaded for one item. It removes dialog 3 and
 * clears the pending item, then sets the title, artist, album, year and location. It resets the
 * scroll, sets mShowingTrackInfo, clears the task and finally shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoLoadedCallback2
    implements MetadataListener2
{

    final Audio26905 activity;
    final AudioItem item;

    TrackInfoLoadedCallback2(Audio26905 layout, AudioItem audioitem)
    {
        activity = layout;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio26905.clearTrackInfoItem(activity);
        activity.mTrackInfoTitle = item.getTitle();
        // A null TrackInfo still opens the dialog, with blank tag fields and only the title and
        // location.
        if(trackinfo != null)
        {
            activity.mTrackInfoArtist = trackinfo.getArtist();
            activity.mTrackInfoAlbum = trackinfo.getAlbum();
            activity.mTrackInfoYear = trackinfo.getYear();
        } else
        {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }
        // The stream status text is blanked so output from an earlier stream does not remain.
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.getLocation();
        Audio26905.resetTrackInfoScroll(activity);
        activity.mShowingTrackInfo = true;
        // The task reference is cleared after all fields are written and just before the dialog is
        // shown.
        Audio26905.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
