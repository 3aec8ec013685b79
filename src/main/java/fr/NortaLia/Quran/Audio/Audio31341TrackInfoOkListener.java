/*
 * Click handler for the track info dialog's buttons that resets showingTrackInfo, so that together
 * with the cancel listener every way of closing the dialog clears the flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio31341TrackInfoOkListener implements DialogInterface.OnClickListener
{
    final Audio31341 activity;
    
    Audio31341TrackInfoOkListener(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Any button clears showingTrackInfo; which one is ignored.
        this.activity.showingTrackInfo = false;
    }
}
