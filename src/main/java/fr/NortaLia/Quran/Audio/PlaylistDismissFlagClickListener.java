/*
 * Clears Audio26909's showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked; the button index is ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class PlaylistDismissFlagClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Audio26909 activity;

    PlaylistDismissFlagClickListener(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }
}
