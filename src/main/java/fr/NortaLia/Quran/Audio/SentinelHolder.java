/*
 * Holds the single shared Sentinel, created once when this class initializes.
 */
package fr.NortaLia.Quran.Audio;

final class SentinelHolder {
	public static final Sentinel instance = new Sentinel((byte) 0);
}
