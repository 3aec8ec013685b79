/*
 * Removes dialog 3 and shows the track-info error as a long toast (1 is Toast.LENGTH_LONG),
 * leaving the task fields as they are.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class ErrorToastRunnable
	implements Runnable
{

	ErrorToastRunnable(Audio25657 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio25657 activity;

}
