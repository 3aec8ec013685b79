/*
 * Static lifecycle hooks, one per Activity callback, which the screens call from the matching
 * callback. Every body is empty, so the calls change nothing, and only onRestart takes no
 * activity.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;

// Stand-in: the screens report their lifecycle to an analytics service the app doesn't have; every hook does nothing.
/**
 * Lifecycle hooks the screens call, one per Activity callback.
 */
final class ActivityTracker {
    private ActivityTracker() {
    }

    static void onCreate(final Activity activity) {
    }

    static void onStart(final Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(final Activity activity) {
    }

    static void onPause(final Activity activity) {
    }

    static void onStop(final Activity activity) {
    }

    static void onDestroy(final Activity activity) {
    }

    static void onBackPressed(final Activity activity) {
    }
}
