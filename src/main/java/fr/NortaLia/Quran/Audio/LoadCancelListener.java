/*
 * When the dialog is cancelled, stops a running info task with interruption, clears its task and
 * item references, and removes dialog 3. If no task is set, cancelling does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {
	final Audio25672 audio;

	LoadCancelListener(Audio25672 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.clearTrackInfoTask();
			audio.clearTrackInfoItem();
			audio.removeDialog(3);
		}
	}
}
