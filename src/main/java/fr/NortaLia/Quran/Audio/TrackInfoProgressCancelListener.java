/*
 * Cancel listener for an Audio25661 dialog. It stops the owner's running info load, clears the
 * task and item through the static helpers, then removes managed dialog 3.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio25661 owner;
	
	TrackInfoProgressCancelListener(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Does nothing if no load task exists; cancel(true) allows the running background work to
		// be interrupted.
		if (owner.infoLoadTask != null) {
			owner.infoLoadTask.cancel(true);
			Audio25661.clearTrackInfoTask(owner);
			Audio25661.clearTrackInfoItem(owner);
			// removeDialog drops the saved dialog, so the next showDialog with this id builds a
			// new one.
			owner.removeDialog(3);
		}
	}
}
