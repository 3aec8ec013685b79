/*
 * Broadcast receiver with a package-visible activity field naming an Audio27230 screen; onReceive
 * copies that field into a local.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio27230$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio27230 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio27230 activity = this.activity;
    }
}
