package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles {@link AudioCacheService} broadcasts.
 */
public class Audio26663$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The parent activity.
	 */
	Audio26663 activity;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio26663 audioActivity = this.activity;
	}

}
