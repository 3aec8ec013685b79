/*
 * Fills Audio27282's track-info fields once metadata loads and shows dialog 2. Dialog 3 and the
 * pending item are cleared first. Title and description come from the item, and artist, album and
 * year come from trackInfo, or are emptied when it is null. The shoutcast field is always emptied
 * and the scroll reset, and the task is cleared just before the dialog appears.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoListener2 implements MetadataListener2 {
    final Audio27282 activity;
    final AudioItem item;

    TrackInfoListener2(Audio27282 a, AudioItem i) { activity = a; item = i; }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio27282.clearTrackInfoItem(activity);

        activity.trackInfoTitle = item.getTitle();

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getLocation();

        Audio27282.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        Audio27282.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
