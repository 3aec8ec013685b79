/*
 * Builds four static int tables, one per player enum, that map each constant's ordinal to a fixed
 * case number starting at 1. Code that switches on table[value.ordinal()] then keeps the same case
 * numbers even if the enum is reordered. Constants not listed keep 0, which matches no case. Each
 * store sits in its own NoSuchFieldError catch, so a constant missing from the loaded enum skips
 * only that entry and the rest of the table still fills in.
 */
package fr.NortaLia.Quran.Audio;

// Ordinal lookup tables for switch statements over the player enums.
final class EnumSwitchMaps4
{

    /**
     * Sized from values().length so every ordinal has a slot. This table is created by its field
     * initializer, which runs before the static block that creates the other three.
     */
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError;
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;

    static
    {
        try
        {
            // For example, if SHUFFLE had ordinal 0 and SEQUENTIAL ordinal 1, slot 1 would hold 1
            // and slot 0 would hold 2; the numbers follow the names, not the ordinals.
            $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        // PlaylistError maps ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING to 1, 2 and 3.
        $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError = new int[PlaylistError.values().length];
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        // PlayerState maps Preparing, Stopped, Playing and Paused to 1 through 4 in that order.
        $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        // RepeatMode maps OFF, ONE_TRACK and ALL_TRACKS to 1, 2 and 3.
        $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }

    /**
     * Instances carry no state; everything lives in the static tables.
     */
    EnumSwitchMaps4()
    {
    }
}
