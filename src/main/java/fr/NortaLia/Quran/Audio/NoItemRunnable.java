/*
 * Ends a failed track info request on Audio28171 by closing dialog 3 and showing a long toast.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	
	final Audio28171 activity;
	
	NoItemRunnable(final Audio28171 activity) {
		this.activity = activity;
	}
	
	/**
	 * Only removes dialog 3 and shows a toast; the info dialog is not opened.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
