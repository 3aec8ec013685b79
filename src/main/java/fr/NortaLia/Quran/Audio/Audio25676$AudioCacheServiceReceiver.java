/*
 * Broadcast receiver tied to the audio list screen through its activity field, which onReceive
 * only reads into a local.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25676$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio25676 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio25676 activity = this.activity;
	}
}
