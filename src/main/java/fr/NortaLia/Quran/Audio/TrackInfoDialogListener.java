/*
 * Fills the track-info fields from loaded tag data and shows dialog 2. Title and location come
 * from the item, and Shoutcast text is always empty. Dialog 3 is removed first, and
 * showingTrackInfo is set and the task cleared before showDialog.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoDialogListener implements MetadataListener2{
    
    final AudioItem item;
    final Audio28287 audio;
    
    TrackInfoDialogListener(final Audio28287 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override public final void onMetadataLoaded(final TrackInfo ti) {
        this.audio.removeDialog(3);
        Audio28287.clearTrackInfoItem(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null TrackInfo leaves artist, album and year empty instead of failing.
        if (ti != null) {
            this.audio.trackInfoArtist = ti.getArtist();
            this.audio.trackInfoAlbum = ti.getAlbum();
            this.audio.trackInfoYear = ti.getYear();
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getLocation();
        Audio28287.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio28287.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
    
}
