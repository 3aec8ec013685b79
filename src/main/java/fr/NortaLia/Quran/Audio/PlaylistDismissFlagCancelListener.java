/*
 * Clears Audio26909's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with the back key.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class PlaylistDismissFlagCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio26909 activity;

    PlaylistDismissFlagCancelListener(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }
}
