/*
 * Resets Audio31341's track-info state through its static helpers, then fills the fields with only
 * the item's title and location. It shows dialog 2 after removing dialog 3.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows dialog 2 with only the item's title and location. Unlike the listeners, it calls
 * clearTrackInfoTask before the fields are set.
 */
final class IoErrorRunnable implements Runnable
{
    final AudioItem item;
    final Audio31341 audio;
    
    IoErrorRunnable(final Audio31341 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first, so only dialog 2 remains once it is shown.
        this.audio.removeDialog(3);
        Audio31341.clearTrackInfoItem(this.audio);
        Audio31341.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getLocation();
        Audio31341.resetTrackInfoScroll(this.audio);
        // The flag is set after every field and just before showDialog, so the dialog reads this
        // item's values.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
