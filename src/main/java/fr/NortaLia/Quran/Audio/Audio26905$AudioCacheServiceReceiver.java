/*
 * A receiver that keeps a reference to the screen in its activity field and ignores every
 * broadcast it receives.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26905$AudioCacheServiceReceiver
        extends BroadcastReceiver {
    
    Audio26905 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Nothing to do
    }
}
