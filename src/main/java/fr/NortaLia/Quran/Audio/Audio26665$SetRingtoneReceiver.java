package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop; receives the ringtone service's result
 * broadcasts.
 */
public class Audio26665$SetRingtoneReceiver extends BroadcastReceiver {

    /** Outer this activity. */
    final Audio26665 activity;

	public Audio26665$SetRingtoneReceiver(final Audio26665 parentActivity) {
        super();
        this.activity = parentActivity;
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {

        // Both result actions are matched, and neither changes the activity.
        final String action = intent.getAction();
        if ("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do once the sound is set.
        } else if ("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here.
        }
    }
}
