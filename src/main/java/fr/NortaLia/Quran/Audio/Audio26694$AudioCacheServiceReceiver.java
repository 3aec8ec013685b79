/*
 * Receiver for cache broadcasts aimed at the list screen; it accepts each broadcast and changes no
 * state.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26694$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio26694 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts are ignored.
	}
}
