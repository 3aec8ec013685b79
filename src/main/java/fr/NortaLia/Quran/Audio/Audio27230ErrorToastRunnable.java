/*
 * Runnable for a failed track-info lookup: it closes the owner's dialog 3, then shows a long
 * unable_to_get_track_info toast.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class Audio27230ErrorToastRunnable implements Runnable {
	final Audio27230 owner;

	Audio27230ErrorToastRunnable(Audio27230 audio) {
		owner = audio;
	}

	@Override
	public void run() {
		// Dialog 3 is removed first so it does not stay open behind the failure toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
