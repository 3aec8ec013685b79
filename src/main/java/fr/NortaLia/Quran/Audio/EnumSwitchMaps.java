/*
 * Lookup tables that map the ordinal of each PlaylistMode, PlaylistError, PlayerState and
 * RepeatMode constant to a small 1-based case number, so switch statements can branch on a fixed
 * int. Each table is sized by its enum's values().length and filled once in the static
 * initializer. A constant that is not listed keeps 0.
 */
package fr.NortaLia.Quran.Audio;

final class EnumSwitchMaps
{
  /**
   * Indexed by PlaylistMode.ordinal(): SEQUENTIAL maps to 1 and SHUFFLE to 2; any other constant
   * stays 0.
   */
  static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
  static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError;
  static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
  static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;

  static
  {
    // Each assignment has its own try block, so a NoSuchFieldError for one constant that cannot be
    // resolved at run time leaves only that entry at 0 and the others are still filled.
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    // PlaylistError: ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3.
    $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError = new int[PlaylistError.values().length];
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    // The case number does not depend on declaration order: for example, the entry at
    // Paused.ordinal() holds 4 wherever Paused is declared in PlayerState.
    $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState = new int[PlayerState.values().length];
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    // RepeatMode: OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
    $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
