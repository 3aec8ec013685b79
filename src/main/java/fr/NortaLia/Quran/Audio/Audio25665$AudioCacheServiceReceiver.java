/*
 * Receiver linked to an Audio25665 screen by its activity field; onReceive only reads that field.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25665$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio25665 activity;

	public void onReceive(Context context, Intent intent) {
		Audio25665 activity = this.activity;
	}
}
