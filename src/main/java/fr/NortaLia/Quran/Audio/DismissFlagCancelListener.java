/*
 * Clears Audio26905's mShowingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DismissFlagCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio26905 activity;

    DismissFlagCancelListener(Audio26905 layout)
    {
        activity = layout;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.mShowingTrackInfo = false;
    }
}
