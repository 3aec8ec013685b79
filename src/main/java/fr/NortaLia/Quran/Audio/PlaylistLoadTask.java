package fr.NortaLia.Quran.Audio;

/**
 * A running playlist task a screen keeps so that it can stop it.
 */
public interface PlaylistLoadTask {

	/**
	 * @return false if the task could not be cancelled, typically because it already finished
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
