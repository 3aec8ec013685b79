/*
 * When a dialog is cancelled, this stops Audio28171's track info task, clears the task and the
 * pending item, and removes dialog 3.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener {
	
	final Audio28171 activity;
	
	ProgressCancelListener2(final Audio28171 activity) {
		this.activity = activity;
	}
	
	/**
	 * Does nothing when no info task exists. Otherwise cancel(true) may interrupt the running
	 * background work before state is reset.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			// removeDialog drops the cached dialog, so the next showDialog(3) builds it from
			// scratch.
			activity.removeDialog(3);
		}
	}
}
