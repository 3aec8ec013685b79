/*
 * When the dialog is cancelled, calls cancel(true) on trackInfoTask, clears the stored task and
 * item through Audio28216's static helpers, and removes dialog 3. If no task is set, it does
 * nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio28216CancelTaskListener implements DialogInterface.OnCancelListener {
	
	final Audio28216 audio;
	
	Audio28216CancelTaskListener(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			Audio28216.clearTrackInfoTask(audio);
			Audio28216.clearTrackInfoItem(audio);
			audio.removeDialog(3);
		}
	}
}
