package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts of the ringtone service.
 */
public class Audio25657$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio25657 activity;

	public Audio25657$SetRingtoneReceiver(Audio25657 anActivity) {
		activity = anActivity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		// Both outcomes are received and ignored, so the activity shows nothing when a ringtone is
		// set or fails.
		if("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do.
		}
		else if("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do.
		}
	}
}
