/*
 * Shows the track-info dialog for an item without fetched metadata: removes dialog 3, clears the
 * pending item and task, sets only the title and the location as description, empties the other
 * fields, resets the scroll, sets showingTrackInfo and shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class ShowTrackInfoRunnable4 implements Runnable {
    final Audio27282 activity;
    final AudioItem item;

    ShowTrackInfoRunnable4(Audio27282 a, AudioItem i) { activity = a; item = i; }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio27282.clearTrackInfoItem(activity);

        Audio27282.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getLocation();

        Audio27282.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
