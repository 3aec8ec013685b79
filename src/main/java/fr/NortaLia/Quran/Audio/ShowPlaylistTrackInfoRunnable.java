/*
 * Opens Audio26909's track-info dialog for an item without any loaded tags. It removes dialog 3,
 * clears the pending item and task, fills in only the title and location and blanks the other
 * fields. It then resets the scroll, sets the showing flag and shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class ShowPlaylistTrackInfoRunnable
    implements Runnable
{

    final Audio26909 activity;
    final AudioItem item;

    ShowPlaylistTrackInfoRunnable(Audio26909 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // The item and task references are cleared first, so a late callback finds no pending
        // request for this item.
        activity.removeDialog(3);
        Audio26909.clearTrackInfoItem(activity);
        Audio26909.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getLocation();
        Audio26909.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
