/*
 * Shows the Audio26665 track info built only from the AudioItem, with its title and location and
 * every other field blank, after removing dialog 3 and clearing the pending item and task.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows track info with no metadata available.
 */
final class EmptyTrackInfoUpdateAlt implements Runnable {
   final Audio26665 owner;
   final AudioItem item;

   EmptyTrackInfoUpdateAlt(Audio26665 audio, AudioItem item)
   {
      owner = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.clearTrackInfoItem();
      owner.clearTrackInfoTask();
      owner.trackInfoTitle = this.item.getTitle();
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.getLocation();
      owner.resetTrackInfoScroll();
      // The flag is set before showDialog(2), and the listeners that clear it reset it later.
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
