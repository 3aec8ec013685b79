/*
 * One static hook, setup, that each screen calls with itself at the end of onCreate. Its body is
 * empty, so the call changes nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;

// Stand-in: the screens' onCreate hands the activity to an analytics service the app doesn't have; this does nothing.
/**
 * Called once at the end of each screen's onCreate.
 */
final class ActivityHelper {
    private ActivityHelper() {
    }

    static void setup(final Activity activity) {
    }
}
