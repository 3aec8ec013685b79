/*
 * Shows the track-info dialog for an item without fetched metadata: removes dialog 3, clears the
 * pending item and task, sets only the title and the location as description, empties the other
 * fields, resets the scroll, sets showingTrackInfo and shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class ShowTrackInfoRunnable22 implements Runnable {
    final Audio27295 activity;
    final AudioItem item;

    ShowTrackInfoRunnable22(Audio27295 a, AudioItem i) { activity = a; item = i; }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio27295.clearTrackInfoItem(activity);

        Audio27295.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getLocation();

        Audio27295.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
