/*
 * Receiver for the ringtone service's result broadcasts. The list screen registers it in onStart
 * and unregisters it in onStop; it compares the action and changes nothing on screen.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26694$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio26694 activity;
	
	public Audio26694$SetRingtoneReceiver(Audio26694 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
		}
	}
}
