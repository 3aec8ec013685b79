/*
 * Marker interface that adds nothing to PlaybackObserver.
 */
package fr.NortaLia.Quran.Audio;

public interface PlaybackEvents extends PlaybackObserver {
}
