/*
 * Holds four tables, indexed by enum ordinal, that map PlaylistMode, PlaylistError, PlayerState
 * and RepeatMode constants to the case numbers 1 to 4 listed below. Each table is sized from its
 * enum's values(), and any slot not filled keeps the default 0. Every store sits in its own try,
 * so a constant missing at run time raises NoSuchFieldError, leaves just that slot at 0 and lets
 * the other stores run.
 */
package fr.NortaLia.Quran.Audio;

final class Audio28211SwitchMap {

	/**
	 * This table is created in its initializer, before the static block runs. The other three are
	 * created inside the block, each just before it is filled.
	 */
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;

	static {
		try {
			// For example, if SEQUENTIAL has ordinal 0 and SHUFFLE has ordinal 1, this table ends
			// up as {1, 2}.
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError = new int[PlaylistError.values().length];
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState = new int[PlayerState.values().length];
		try {
			// The case numbers come from the order of this listing (Preparing 1, Stopped 2,
			// Playing 3, Paused 4), not from the ordinals themselves.
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
