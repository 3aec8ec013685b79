package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A concrete receiver for ringtone change events published by the {@link SetRingtoneService} using
 * intents.
 */
public class Audio26663$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * The parent activity.
	 */
	final Audio26663 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity
	 *           The parent activity.
	 */
	public Audio26663$SetRingtoneReceiver(Audio26663 activity) {
		super();
		// Created and registered in the activity's onStart and unregistered in onStop, so it only
		// receives broadcasts while the activity is started.
		this.activity = activity;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
		}
	}

}
