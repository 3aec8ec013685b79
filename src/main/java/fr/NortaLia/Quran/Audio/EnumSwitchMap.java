/*
 * Holds one int array per enum, indexed by ordinal, mapping each listed constant to a case number
 * starting at 1, so a switch can dispatch on table[value.ordinal()]. Constants not listed keep 0.
 * Each entry is filled in its own try block that swallows NoSuchFieldError, so a constant absent
 * from the enum at run time leaves only its own slot at 0 instead of failing class initialization.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Ordinal lookup tables used by switch statements over the audio enums.
 *
 */
final class EnumSwitchMap {

	/**
	 * Sized from values().length, so every ordinal of the enum has a slot.
	 */
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
	/**
	 * Left unassigned here and created in the static block just before its entries are filled, as
	 * are the two arrays below.
	 */
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
	static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;

	static {
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError = new int[PlaylistError.values().length];
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState = new int[PlayerState.values().length];
		try
		{
			// Example: Paused maps to 4 and Stopped to 2, whatever ordinals they hold in
			// PlayerState.
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode = new int[RepeatMode.values().length];
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored) {
		}
	}
}
