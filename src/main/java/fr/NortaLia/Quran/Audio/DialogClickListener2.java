/*
 * Clears showingTrackInfo on any dialog button click, whichever button was pressed, the same as
 * the cancel path.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
    final Audio27282 activity;

    DialogClickListener2(Audio27282 a) { activity = a; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
