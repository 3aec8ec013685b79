/*
 * Renaming a constant changes the text sent in the STATE extra.
 */
package fr.NortaLia.Quran.Audio;

/**
 * State of the audio service's player as the screens see it; sent by name in the STATE extra.
 */
public enum PlayerState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
