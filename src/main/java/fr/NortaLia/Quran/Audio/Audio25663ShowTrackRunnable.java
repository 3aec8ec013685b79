package fr.NortaLia.Quran.Audio;

final class Audio25663ShowTrackRunnable
    implements Runnable {
    final Audio25663 audio;
    final AudioItem item;

    Audio25663ShowTrackRunnable(Audio25663 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * Shows the info dialog with only title and location. Unlike the metadata callback,
     * clearTrackInfoTask runs here before the new fields are assigned.
     */
    public final void run() {
        audio.removeDialog(3);
        Audio25663.clearTrackInfoItem(audio);
        Audio25663.clearTrackInfoTask(audio);
        audio.trackTitle = item.getTitle();
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.getLocation();
        Audio25663.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
