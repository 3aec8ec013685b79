/*
 * Shows the track-info dialog from the item alone, with no fetched metadata. It removes dialog 3
 * and clears the stored item and task. It then fills the title and location, blanks the other
 * fields, resets scroll and opens dialog 2.
 */
package fr.NortaLia.Quran.Audio;

final class ShowTrackInfoRunnable2 implements Runnable
{

    final Audio25676 audio;
    final AudioItem item;

    ShowTrackInfoRunnable2(Audio25676 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio25676.clearTrackInfoItem(audio);
        // Here clearTrackInfoTask runs before the fields are set, unlike in the metadata callbacks.
        Audio25676.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getLocation();
        Audio25676.resetTrackInfoScroll(audio);
        // The flag is set before showDialog, so any code reading it while dialog 2 is shown finds
        // it true.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
