/*
 * Shows dialog 2 with only the item's title and location, blanking artist, album, year and stream
 * summary. It first removes dialog 3 and clears the pending item and task, then sets
 * showingTrackInfo before calling showDialog(2).
 */
package fr.NortaLia.Quran.Audio;

final class ShowTrackInfoTask
        implements Runnable {
    ShowTrackInfoTask(Audio26694 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.clearTrackInfoItem();
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getLocation();
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio26694 audio;
    final AudioItem item;
}
