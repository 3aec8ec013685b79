/*
 * Receives cache-service broadcasts meant for the Audio28287 screen and drops each one without
 * touching the activity or the intent.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast delivered here is ignored.
 */
public class Audio28287$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio28287 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Cache broadcasts need no handling here
	}
}
