/*
 * Plain constants; ordinals run from 0 for PENDING to 4 for CANCELLED.
 */
package fr.NortaLia.Quran.Audio;

/**
 * State of a cancellable playlist task ({@link PlaylistStore}, {@link PlaylistBuilder}).
 */
public enum TaskState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
