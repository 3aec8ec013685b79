/*
 * When the dialog this listener is attached to is cancelled while Audio26909 has a trackTask,
 * cancels that task, clears the task and item references and removes dialog 3. With no task, it
 * does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class PlaylistCancelTaskOnCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio26909 activity;

    PlaylistCancelTaskOnCancelListener(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(activity.trackTask != null)
        {
            // cancel(true) allows interrupting the worker thread if it has already started.
            activity.trackTask.cancel(true);
            Audio26909.clearTrackInfoTask(activity);
            Audio26909.clearTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
