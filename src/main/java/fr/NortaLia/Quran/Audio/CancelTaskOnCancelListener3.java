/*
 * When the dialog this listener is attached to is cancelled while an Audio26905 track-info task
 * exists, cancels that task, clears the task and item references and removes dialog 3. With no
 * task, it does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener3
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio26905 activity;

    CancelTaskOnCancelListener3(Audio26905 layout)
    {
        activity = layout;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(activity.mTrackInfoTask != null)
        {
            // cancel(true) lets AsyncTask interrupt the worker thread if it is already running.
            activity.mTrackInfoTask.cancel(true);
            Audio26905.clearTrackInfoTask(activity);
            Audio26905.clearTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
