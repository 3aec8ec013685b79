/*
 * On dialog cancel, stops a running trackInfoLoader with interruption, clears the task and item
 * references, and removes dialog 3. With no loader set, cancelling does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio25673 audio;

	TaskCancelListener(Audio25673 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.trackInfoLoader != null) {
			audio.trackInfoLoader.cancel(true);
			audio.clearTrackInfoTask();
			audio.clearTrackInfoItem();
			audio.removeDialog(3);
		}
	}
}
