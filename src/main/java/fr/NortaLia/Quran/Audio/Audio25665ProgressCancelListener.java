/*
 * Cancel listener for Audio25665's dialog 3 that aborts the pending track-info lookup when the
 * user backs out.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25665ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio25665 owner;

	Audio25665ProgressCancelListener(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Does nothing if no lookup exists; cancel(true) allows the running background work to be
		// interrupted.
		if (owner.trackInfoTask != null) {
			owner.trackInfoTask.cancel(true);
			// Clearing both the task and the pending item leaves no lookup recorded, so a repeated
			// cancel does nothing.
			owner.trackInfoTask = null;
			owner.pendingTrackInfoItem = null;
			owner.removeDialog(3);
		}
	}
}
