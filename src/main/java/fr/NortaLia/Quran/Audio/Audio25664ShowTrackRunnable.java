package fr.NortaLia.Quran.Audio;

final class Audio25664ShowTrackRunnable
    implements Runnable {
    final Audio25664 audio;
    final AudioItem item;

    Audio25664ShowTrackRunnable(Audio25664 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * Shows the info dialog with only title and location. Unlike the metadata callback,
     * clearTrackInfoTask runs here before the new fields are assigned.
     */
    public final void run() {
        audio.removeDialog(3);
        Audio25664.clearTrackInfoItem(audio);
        Audio25664.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getLocation();
        Audio25664.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
