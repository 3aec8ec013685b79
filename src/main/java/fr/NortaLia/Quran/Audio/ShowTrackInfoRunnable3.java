/*
 * Opens Audio26905's track-info dialog for an item without loaded tags. It removes dialog 3,
 * clears the pending item and task, sets only the title and location and blanks the rest. It then
 * resets the scroll, sets mShowingTrackInfo and shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class ShowTrackInfoRunnable3
    implements Runnable
{

    final Audio26905 activity;
    final AudioItem item;

    ShowTrackInfoRunnable3(Audio26905 layout, AudioItem audioitem)
    {
        activity = layout;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Everything is cleared and set before showDialog, so dialog 2 opens with this item's
        // values in place.
        activity.removeDialog(3);
        Audio26905.clearTrackInfoItem(activity);
        Audio26905.clearTrackInfoTask(activity);
        activity.mTrackInfoTitle = item.getTitle();
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.getLocation();
        Audio26905.resetTrackInfoScroll(activity);
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
