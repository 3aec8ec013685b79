/*
 * Clears showingTrackInfo, which the track-info listeners set true before showDialog(2), whenever
 * the dialog this listener is attached to is cancelled.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
    final Audio28287 activity;
    
    DialogCancelListener2(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
