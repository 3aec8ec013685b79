/*
 * Clears showingTrackInfo when a dialog is cancelled, so the activity no longer treats track info
 * as shown.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio27282 activity;

    DialogCancelListener(Audio27282 a) { activity = a; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
