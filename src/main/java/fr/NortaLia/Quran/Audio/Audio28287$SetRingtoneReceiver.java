/*
 * Keeps the activity passed to its constructor in a field and does no work in onReceive, so the
 * ringtone broadcasts it is registered for change nothing on screen.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR; onReceive ignores both.
 */
public class Audio28287$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio28287 activity;

	public Audio28287$SetRingtoneReceiver(final Audio28287 a) {
		super();
		activity = a;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Ringtone results need no handling here
	}
}
