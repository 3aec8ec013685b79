/*
 * Empty interface; AudioPlayer holds one as sourceListener but calls nothing on it.
 */
package fr.NortaLia.Quran.Audio;

public interface SourceListener {
}
