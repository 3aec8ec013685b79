/*
 * Holds the single shared Marker, created once when this class initializes.
 */
package fr.NortaLia.Quran.Audio;

final class MarkerHolder {
	public static final Marker instance = new Marker((byte) 0);
}
