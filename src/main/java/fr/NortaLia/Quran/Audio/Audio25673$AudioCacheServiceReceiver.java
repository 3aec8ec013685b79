/*
 * A broadcast receiver that ignores every intent it receives; its no-argument constructor leaves
 * the activity field unset.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25673$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio25673 activity; 
	
	public Audio25673$AudioCacheServiceReceiver() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
