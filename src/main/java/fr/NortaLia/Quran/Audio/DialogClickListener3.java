/*
 * Clears showingTrackInfo on a click of any button of the dialog it is attached to, whatever the
 * value of which.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DialogClickListener3 implements DialogInterface.OnClickListener
{
    final Audio28287 activity;
    
    DialogClickListener3(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.showingTrackInfo = false;
    }
}
