/*
 * One static hook, a, with an empty body, called while the about dialog is built.
 */
package fr.NortaLia.Quran.Audio;

// Stand-in: AboutDialogs reports the dialog to an analytics service the app doesn't have; this does nothing.
/**
 * Called by AboutDialogs when it builds the about dialog.
 */
final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    static void a() {
    }
}
