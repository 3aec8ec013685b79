package fr.NortaLia.Quran.Audio;

/**
 * SentinelHolder builds the shared instance through the byte overload.
 */
public final class Sentinel {
	private Sentinel() {
	}

	// Lets the holder class reach the private constructor
	Sentinel(final byte unused) {
		this();
	}
}
