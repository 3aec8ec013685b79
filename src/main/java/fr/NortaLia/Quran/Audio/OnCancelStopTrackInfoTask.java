/*
 * For Audio25655: cancelling the dialog during a lookup interrupts the task with cancel(true),
 * clears the task and gettingTrackInfo references and removes dialog 3. With no task running it
 * does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class OnCancelStopTrackInfoTask
	implements DialogInterface.OnCancelListener
{

	OnCancelStopTrackInfoTask(Audio25655 activity1)
	{
		activity = activity1;
	}

    @Override
	public final void onCancel(DialogInterface dialog)
	{
		if(activity.currentTask != null)
		{
			activity.currentTask.cancel(true);
			activity.currentTask = null;
			activity.gettingTrackInfo = null;
			activity.removeDialog(3);
		}
	}

	final Audio25655 activity;
}
