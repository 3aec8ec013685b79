package fr.NortaLia.Quran.Audio;

/**
 * Shows dialog 2 with only the item's title and location. Unlike the listeners, it calls
 * clearTrackInfoTask before the fields are set.
 */
final class ShowTrackInfoRunnable6 implements Runnable
{
    final AudioItem item;
    final Audio28287 audio;
    
    ShowTrackInfoRunnable6(final Audio28287 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio28287.clearTrackInfoItem(this.audio);
        Audio28287.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getLocation();
        Audio28287.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
