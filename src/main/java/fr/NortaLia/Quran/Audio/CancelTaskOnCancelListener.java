/*
 * When the dialog is cancelled during a track-info load, interrupts the load, clears the owner's
 * pending task and item, and removes dialog 3. With no task, it does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
	final Audio25660 owner;
	
	CancelTaskOnCancelListener(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (owner.infoLoadTask != null) {
			owner.infoLoadTask.cancel(true);
			Audio25660.clearTrackInfoTask(owner);
			Audio25660.clearTrackInfoItem(owner);
			owner.removeDialog(3);
		}
	}
}
