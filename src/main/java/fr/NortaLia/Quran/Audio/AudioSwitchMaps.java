/*
 * Four static int tables, one per enum, each indexed by a constant's ordinal and holding a fixed
 * case number counting up from 1. All four are filled once, when the class initialises.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Ordinal lookup tables used by switch statements over the player enums.
 */
final class AudioSwitchMaps
{
	/**
	 * Each table is sized from values().length, so every constant has a slot. A slot that is never
	 * assigned below keeps 0, a number none of the assignments use.
	 */
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;
	
	static{
		// Each assignment has its own try, so a constant missing at run time throws a
		// NoSuchFieldError that is swallowed here. Only that slot is left at 0, and the rest still
		// fill.
		try {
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
			// The numbers follow the order listed here, not the ordinals: ALL_TRACKS gets 3
			// whatever its ordinal is.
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
