/*
 * Reports on Audio25661 that the track info could not be read, with a long toast and no info
 * dialog.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
	final Audio25661 owner;
	
	NoTrackInfoRunnable(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void run() {
		// Dialog 3 is removed first so it does not stay open behind the failure toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
