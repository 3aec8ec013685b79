/*
 * A dialog button listener that clears Audio28171.showingTrackInfo, the flag that ErrorRunnable
 * and ItemCallback set when they open the info dialog.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener {
	
	final Audio28171 activity;
	
	InfoOkListener(final Audio28171 activity) {
		this.activity = activity;
	}
	
	/**
	 * The button index is ignored, so every button clears the flag alike.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
