/*
 * Declares a single query, isAvailable, through which an implementing type reports its
 * availability as a boolean.
 */
package fr.NortaLia.Quran.Audio;

public interface Availability {
	public boolean isAvailable();
}
