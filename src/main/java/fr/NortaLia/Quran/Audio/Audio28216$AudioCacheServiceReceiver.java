/*
 * Receives cache-service broadcasts. onReceive has an empty body, and the owner field is never
 * read in this class.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver ignores every cache broadcast it gets.
 */
public class Audio28216$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio28216 owner;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Cache service broadcasts are not acted upon.
	}
}
