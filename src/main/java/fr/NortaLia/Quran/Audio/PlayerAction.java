/*
 * Lists the MediaPlayer operations AudioPlayer performs. Each one carries whether it moves the
 * player to another state and the PlayerState2 values in which the call is legal. isAllowedIn
 * checks a call against a given state, and isTracked tells whether the action becomes the player's
 * last one.
 */
package fr.NortaLia.Quran.Audio;

import java.util.EnumSet;

/**
 * An operation of AudioPlayer on its native MediaPlayer, with the states in which MediaPlayer's
 * state diagram accepts it. Only tracked actions, the ones that move the player to another state,
 * are recorded as the player's last action; setters and queries are not.
 */
public enum PlayerAction {
	
	/**
	 * NONE is untracked and allowed in every state, so it can stand for no action without failing
	 * a state check.
	 */
	NONE(false, EnumSet.allOf(PlayerState2.class)),
	
	SET_DATA_SOURCE(true, EnumSet.of(PlayerState2.IDLE)),
	
	PREPARE(true, EnumSet.of(PlayerState2.INITIALIZED, PlayerState2.STOPPED)),
	
	START(true, EnumSet.of(PlayerState2.PREPARED, PlayerState2.STARTED, PlayerState2.PAUSED,
		PlayerState2.PLAYBACK_COMPLETED)),
	
	PAUSE(true, EnumSet.of(PlayerState2.STARTED, PlayerState2.PAUSED)),
	
	SEEK_TO(true, EnumSet.of(PlayerState2.PREPARED, PlayerState2.STARTED, PlayerState2.PAUSED,
		PlayerState2.PLAYBACK_COMPLETED)),
	
	/**
	 * Reset is accepted in every state but the released ones.
	 */
	RESET(true, EnumSet.complementOf(EnumSet.of(PlayerState2.RELEASING, PlayerState2.RELEASED))),
	
	/**
	 * RELEASE is allowed in every state, RELEASED included.
	 */
	RELEASE(true, EnumSet.allOf(PlayerState2.class)),
	
	SET_LOOPING(false, EnumSet.of(PlayerState2.IDLE, PlayerState2.INITIALIZED, PlayerState2.STOPPED,
		PlayerState2.PREPARED, PlayerState2.STARTED, PlayerState2.PAUSED,
		PlayerState2.PLAYBACK_COMPLETED)),
	
	SET_VOLUME(false, EnumSet.of(PlayerState2.IDLE, PlayerState2.INITIALIZED, PlayerState2.STOPPED,
		PlayerState2.PREPARED, PlayerState2.STARTED, PlayerState2.PAUSED,
		PlayerState2.PLAYBACK_COMPLETED)),
	
	IS_PLAYING(false, EnumSet.of(PlayerState2.IDLE, PlayerState2.INITIALIZED, PlayerState2.STOPPED,
		PlayerState2.PREPARED, PlayerState2.STARTED, PlayerState2.PAUSED,
		PlayerState2.PLAYBACK_COMPLETED)),
	
	GET_CURRENT_POSITION(false, EnumSet.of(PlayerState2.IDLE, PlayerState2.INITIALIZED,
		PlayerState2.STOPPED, PlayerState2.PREPARED, PlayerState2.STARTED, PlayerState2.PAUSED,
		PlayerState2.PLAYBACK_COMPLETED)),
	
	/**
	 * GET_DURATION, unlike the other queries, leaves out IDLE and INITIALIZED.
	 */
	GET_DURATION(false, EnumSet.of(PlayerState2.STOPPED, PlayerState2.PREPARED,
		PlayerState2.STARTED, PlayerState2.PAUSED, PlayerState2.PLAYBACK_COMPLETED));
	
	/**
	 * Set once per constant; the EnumSets are only read afterwards, through contains.
	 */
	private final boolean tracked;
	
	private final EnumSet<PlayerState2> allowedStates;
	
	private PlayerAction(boolean tracked, EnumSet<PlayerState2> allowedStates)
	{
		this.tracked = tracked;
		this.allowedStates = allowedStates;
	}
	
	/**
	 * @return true if AudioPlayer records this action as its last one
	 */
	public final boolean isTracked()
	{
		return this.tracked;
	}
	
	/**
	 * @return true if MediaPlayer accepts this action in the given state
	 */
	public final boolean isAllowedIn(PlayerState2 state)
	{
		// EnumSet.contains returns false for null, so a null state is never allowed; PAUSE in
		// PREPARED, for example, gives false.
		return this.allowedStates.contains(state);
	}
}
