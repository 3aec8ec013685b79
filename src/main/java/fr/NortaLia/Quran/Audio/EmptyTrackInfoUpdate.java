/*
 * Shows the Audio26663 track info from the AudioItem alone: the title and location come from the
 * item, while artist, album, year and the stream block are blank. It removes dialog 3 and clears
 * the pending item and task before showing dialog 2.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Shows track info with no metadata available.
 */
final class EmptyTrackInfoUpdate implements Runnable {
   final Audio26663 owner;
   final AudioItem item;

   EmptyTrackInfoUpdate(Audio26663 audio, AudioItem item)
   {
      owner = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Audio26663.clearTrackInfoItem(owner);
      Audio26663.clearCurrentTask(owner);
      owner.track_info_title = this.item.getTitle();
      owner.track_info_artist = "";
      owner.track_info_album = "";
      owner.track_info_year = "";
      owner.track_info_shoutcast = "";
      owner.track_info_description = this.item.getLocation();
      Audio26663.clearTrackInfoScroll(owner);
      // The flag is set before showDialog(2); the click and cancel listeners that clear it set it
      // back to false.
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
