package fr.NortaLia.Quran.Audio;

/**
 * MarkerHolder builds the shared instance through the byte overload.
 */
public final class Marker {
	private Marker() {
	}

	// Lets the holder class reach the private constructor
	Marker(final byte unused) {
		this();
	}
}
