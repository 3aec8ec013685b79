/*
 * Four lookup tables that turn enum constants into fixed small codes. Each array is indexed by a
 * constant's ordinal() and holds 1 to 4 for the constants listed below. Codes follow the listing
 * order here, not the enum's declaration order, so reordering an enum keeps the codes stable.
 * Slots for unlisted constants stay 0. The tables are filled once, when the class initializes.
 */
package fr.NortaLia.Quran.Audio;

final class PlaybackEnumSwitchMap
{

    /**
     * Sized from values().length, so every constant has a slot even if it gets no code below.
     */
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError;
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
    static final int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;

    static
    {
        // Each assignment catches NoSuchFieldError, so a constant missing from the enum leaves its
        // slot at 0 instead of failing class initialization.
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } catch(NoSuchFieldError nosuchfielderror) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2; } catch(NoSuchFieldError nosuchfielderror1) { }
        $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError = new int[PlaylistError.values().length];
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1; } catch(NoSuchFieldError nosuchfielderror2) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2; } catch(NoSuchFieldError nosuchfielderror3) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3; } catch(NoSuchFieldError nosuchfielderror4) { }
        $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState = new int[PlayerState.values().length];
        // Example: if Paused were declared first in PlayerState, index 0 would hold 4.
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch(NoSuchFieldError nosuchfielderror5) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch(NoSuchFieldError nosuchfielderror6) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch(NoSuchFieldError nosuchfielderror7) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch(NoSuchFieldError nosuchfielderror8) { }
        $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode = new int[RepeatMode.values().length];
        try { $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch(NoSuchFieldError nosuchfielderror9) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch(NoSuchFieldError nosuchfielderror10) { }
        try { $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch(NoSuchFieldError nosuchfielderror11) { }
    }
}
