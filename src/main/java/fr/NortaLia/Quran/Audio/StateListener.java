/*
 * Empty interface; AudioPlayer holds one as stateListener but calls nothing on it.
 */
package fr.NortaLia.Quran.Audio;

public interface StateListener {
}
