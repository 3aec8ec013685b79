/*
 * Builds one int table per enum, each sized by values().length and indexed by ordinal, giving the
 * case number a switch uses; constants not listed keep 0. Every store sits inside a
 * NoSuchFieldError catch, so a missing constant leaves its slot at 0 instead of failing class
 * initialization. Example: repeatMode[RepeatMode.ONE_TRACK.ordinal()] holds 2.
 */
package fr.NortaLia.Quran.Audio;

// Ordinal lookup tables used by switch statements over these enums
final class EnumSwitchMaps5
{
    /**
     * Only this table is allocated in its declaration; the other three are allocated in the static
     * block just before their entries are written.
     */
    static final int[] playOrder = new int[PlaylistMode.values().length];
    static final int[] playlistError;
    static final int[] playerState;
    static final int[] repeatMode;
    
    static {
        try {
            EnumSwitchMaps5.playOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.playOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        playlistError = new int[PlaylistError.values().length];
        try {
            EnumSwitchMaps5.playlistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.playlistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.playlistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        // The four PlayerState constants map to 1 through 4, with Preparing as 1 and Paused as 4.
        playerState = new int[PlayerState.values().length];
        try {
            EnumSwitchMaps5.playerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.playerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.playerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.playerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        repeatMode = new int[RepeatMode.values().length];
        try {
            EnumSwitchMaps5.repeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumSwitchMaps5.repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
