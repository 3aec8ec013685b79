/*
 * STREAM is the only constant, so every PlayerType value is STREAM or null.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Kind of player the audio service uses.
 */
public enum PlayerType {
	STREAM
}
