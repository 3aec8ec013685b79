/*
 * Each array, indexed by a constant's ordinal(), yields that constant's case number starting at 1;
 * a slot left at 0 matches no case. Sizing each array from values().length keeps every ordinal
 * within bounds.
 */
package fr.NortaLia.Quran.Audio;

// Ordinal lookup tables used by switch statements over enums.
final class SwitchMapHolder {
	/**
	 * This array is sized in its initializer and the other three in the static block. Field
	 * initializers run first in text order, so it exists before its slots are filled.
	 */
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;

	static {
		try {
			// Each assignment is guarded on its own. If a constant is missing at run time,
			// NoSuchFieldError leaves only that slot at 0 and the class still initializes.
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
		
		// Example: PlayerState.Paused maps to 4, so a switch looking up Paused here branches on
		// case value 4.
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
