/*
 * Runs when track info cannot be loaded: removes dialog 3, then shows the unable_to_get_track_info
 * message as a long toast.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

/**
 * Runnable to handle track info error.
 *
 */
final class TrackInfoErrorNotifier2 implements Runnable {
	final Audio28055 activity;
	
	TrackInfoErrorNotifier2(Audio28055 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
	}
}
