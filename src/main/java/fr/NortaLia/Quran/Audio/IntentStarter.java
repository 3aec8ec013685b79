/*
 * Wraps one startActivity call as a Runnable, so a launch can be posted to a handler or view and
 * run later.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts its intent from its activity when run.
 */
final class IntentStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentStarter(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
    }
}
