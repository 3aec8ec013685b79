/*
 * Resets the activity's showingTrackInfo flag when the track info dialog is cancelled, for example
 * with the back key, so the flag matches what is on screen.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio31341TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
    final Audio31341 activity;
    
    Audio31341TrackInfoCancelListener(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Cancelling the dialog clears showingTrackInfo, as a button press does.
        this.activity.showingTrackInfo = false;
    }
}
