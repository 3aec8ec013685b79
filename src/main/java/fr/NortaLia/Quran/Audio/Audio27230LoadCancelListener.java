/*
 * Cancel handler for the owner's lookup dialog: it stops the running infoTask, forgets it and the
 * pending trackInfoItem, and removes dialog 3 so the next show builds it fresh.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio27230LoadCancelListener implements DialogInterface.OnCancelListener {
	final Audio27230 owner;

	Audio27230LoadCancelListener(Audio27230 audio) {
		owner = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Does nothing if no lookup exists; cancel(true) allows the running background work to be
		// interrupted.
		if (owner.infoTask != null) {
			owner.infoTask.cancel(true);
			owner.infoTask = null;
			// The pending item is dropped as well, so the cancelled lookup is not started again
			// for it.
			owner.trackInfoItem = null;
			owner.removeDialog(3);
		}
	}
}
