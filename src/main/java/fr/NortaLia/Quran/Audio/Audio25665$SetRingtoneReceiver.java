/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for an Audio25665 screen. Both
 * branches are empty, so neither outcome changes the screen.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25665$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio25665 activity;

	public Audio25665$SetRingtoneReceiver(Audio25665 activity) {
		super();
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
