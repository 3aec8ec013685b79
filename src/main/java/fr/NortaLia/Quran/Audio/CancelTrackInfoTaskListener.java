/*
 * On dialog cancel, cancels the running track-info task with interruption, clears it and the
 * pending track, and removes dialog 3. With no task running it does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTrackInfoTaskListener implements DialogInterface.OnCancelListener
{
	final Audio25671 audio;

	CancelTrackInfoTaskListener(Audio25671 ad)
	{
		this.audio = ad;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if(audio.trackInfoTask != null)
		{
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.pendingTrack = null;
			
			audio.removeDialog(3);
		}
	}
}
