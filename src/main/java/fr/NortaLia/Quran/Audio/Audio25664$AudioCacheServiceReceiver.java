/*
 * Broadcast receiver holding an Audio25664 screen in its activity field; onReceive reads that
 * field into a local and does nothing further with the intent.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25664$AudioCacheServiceReceiver
		extends BroadcastReceiver {
	Audio25664 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		final Audio25664 activity = this.activity;
	}
}
