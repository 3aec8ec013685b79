/*
 * When its dialog is cancelled, cancels the pending task with interruption, clears the stored task
 * and item, and removes dialog id 3.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener
{

    final Audio25676 audio;

    CancelTaskListener(Audio25676 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // With no pending task, cancelling skips all cleanup, including removeDialog.
        if(audio.pendingTask != null)
        {
            audio.pendingTask.cancel(true);
            Audio25676.clearTrackInfoTask(audio);
            Audio25676.clearTrackInfoItem(audio);
            audio.removeDialog(3);
        }
    }
}
