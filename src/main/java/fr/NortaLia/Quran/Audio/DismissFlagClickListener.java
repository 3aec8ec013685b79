/*
 * Clears Audio26905's mShowingTrackInfo flag when any button of the dialog it is attached to is
 * clicked; the button index is ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DismissFlagClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Audio26905 activity;

    DismissFlagClickListener(Audio26905 layout)
    {
        activity = layout;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.mShowingTrackInfo = false;
    }
}
