/*
 * Turns a TrackInfo result into Audio31341's track info fields and opens dialog 2, taking the
 * title and description from the AudioItem and only artist, album and year from the TrackInfo.
 */
package fr.NortaLia.Quran.Audio;

final class LocalTrackInfoListener implements MetadataListener2
{
    final AudioItem item;
    final Audio31341 audio;
    
    LocalTrackInfoListener(final Audio31341 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * The title always comes from the item. A null TrackInfo leaves artist, album and year blank.
     * The station text is always blank, and dialog 3 is closed before dialog 2 is shown.
     */
    @Override public final void onMetadataLoaded(final TrackInfo ti) {
        this.audio.removeDialog(3);
        Audio31341.clearTrackInfoItem(this.audio);
        // The item's title is used even when ti holds tags; no title is read from TrackInfo here.
        this.audio.trackInfoTitle = this.item.getTitle();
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
        // The description line shows the item's location, the same text PlaylistAdapter shows
        // under a track's title.
        this.audio.trackInfoDescription = this.item.getLocation();
        Audio31341.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio31341.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
