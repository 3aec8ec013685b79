/*
 * When the dialog is cancelled, calls cancel(true) on trackInfoTask, clears the stored task and
 * item through Audio28211's static helpers, and removes dialog 3. If no task is set, it does
 * nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio28211CancelTaskListener implements DialogInterface.OnCancelListener {
	
	final Audio28211 audio;
	
	Audio28211CancelTaskListener(final Audio28211 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			Audio28211.clearTrackInfoTask(audio);
			Audio28211.clearTrackInfoItem(audio);
			audio.removeDialog(3);
		}
	}
}
