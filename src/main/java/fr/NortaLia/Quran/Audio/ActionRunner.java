/*
 * Static pair of hooks called around a screen start. prepare has an empty body. run hands the
 * action to runOnUiThread, which runs it at once when called on the UI thread and otherwise queues
 * it there.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;

/**
 * Stand-in for the hook that ActivityLauncher calls around every screen start (prepare, then run).
 * No such service is part of this app, so prepare has nothing to set up and run starts the action
 * at once on the activity's UI thread.
 */
final class ActionRunner {
    private ActionRunner() {
    }

    static void prepare() {
    }

    static void run(final Activity activity, final Runnable action) {
        activity.runOnUiThread(action);
    }
}
