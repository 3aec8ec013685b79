package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache service broadcasts.
 */
public class Audio26665$AudioCacheServiceReceiver extends BroadcastReceiver {

	/** The activity. */
	Audio26665 activity;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
	    final Audio26665 audioActivity = activity;
	}
}
