/*
 * Holds the AudioPlayer it was built for and nothing else.
 */
package fr.NortaLia.Quran.Audio;

public final class PlayerController {
	
	final AudioPlayer owner;
	
	public PlayerController(AudioPlayer owner)
	{
		this.owner = owner;
	}
}
