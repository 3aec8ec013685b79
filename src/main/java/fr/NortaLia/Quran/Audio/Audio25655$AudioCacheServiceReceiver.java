/*
 * A broadcast receiver that ignores every intent it gets. Its package-private activity field is
 * neither assigned nor read in this class.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts. onReceive ignores every intent.
 */
public class Audio25655$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio25655 activity;

	@Override
	public void onReceive (Context context, Intent intent) {
		// Nothing to handle.
	}
}
