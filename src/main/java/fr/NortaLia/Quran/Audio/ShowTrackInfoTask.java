package fr.NortaLia.Quran.Audio;

/**
 * Shows dialog 2 with only the item's title and summary; every metadata field is blanked.
 */
final class ShowTrackInfoTask
        implements Runnable {
    ShowTrackInfoTask(Audio26694 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.clearTrackInfoFields();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getLocation();
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio26694 audio;
    final AudioItem item;
}
