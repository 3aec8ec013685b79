/*
 * Handles the ringtone service's RINGTONE_SET and ERROR broadcasts. The activity registers it in
 * onStart and removes it in onStop. onReceive only tells the two actions apart and acts on
 * neither, so the stored activity is not used.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts of the ringtone service.
 */
public class Audio25655$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio25655 activity;

	public Audio25655$SetRingtoneReceiver(Audio25655 anActivity) {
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
