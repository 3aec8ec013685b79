package fr.NortaLia.Quran.Audio;

/**
 * 
 * This type specifies the state of the native media player 
 * instance, and is used in order to manage the context 
 * interaction with the native media player object.
 * 
 */
public enum PlayerState2 {
	
	/**
	 * The initial state of the MediaPlayer.
	 * 
	 */
	IDLE,
	
	/**
	 * The state after an error was reported.
	 * 
	 */
	ERROR,
	
	
	
	/**
	 * Represents the state before preparation.
	 * 
	 */
	INITIALIZED,
	
	/**
	 * The state when MediaPlayer is preparing.
	 * 
	 */
	PREPARING,
	
	/**
	 * The state after preparation.
	 * 
	 */
	PREPARED,
	
	
	
	/**
	 * Represents the state when playing.
	 * 
	 */
	STARTED,
	
	/**
	 * AudioPlayer never sets this state. Release goes through RELEASING to RELEASED, and reset
	 * returns to IDLE.
	 */
	STOPPED,
	
	/**
	 * When playback is accomplished, the state of the 
	 * MediaPlayer is set to PLAYBACK_COMPLETED.
	 * 
	 */
	PLAYBACK_COMPLETED,
	
	/**
	 * Represents the paused state.
	 * 
	 */
	PAUSED,
	

	/**
	 * State indicator while the native player 
	 * releases its resources.
	 * 
	 */
	RELEASING,
	
	/**
	 * State indicator once the release was issued.
	 * 
	 */
	RELEASED
	
}
