/*
 * Holds lookup tables mapping constants of PlaylistMode, PlaylistStatus, PlayerState and
 * RepeatMode to switch case numbers. Each array has one slot per enum constant, indexed by
 * ordinal(). Handled constants get 1, 2, 3 and so on in a fixed order, and unlisted slots stay 0,
 * which matches no case. For example, RepeatMode.ALL_TRACKS maps to 3 whatever its ordinal. Every
 * store sits in its own try, so a NoSuchFieldError for a constant absent at run time is caught and
 * only that slot stays 0.
 */
package fr.NortaLia.Quran.Audio;

// Auto-generated class for enum switch statement
final class SwitchMapHolderB {

static final
int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode = new int[PlaylistMode.values().length];
static final
int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlaylistStatus;
static final
int[] $SwitchMap$fr$NortaLia$Quran$Audio$PlayerState;
static final
int[] $SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode;
static
{
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
	}
	catch(NoSuchFieldError nosuchfielderror)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
	}
	catch(NoSuchFieldError nosuchfielderror1)
	{}
	// Each array must exist before its stores, since a NullPointerException from a null array is
	// not caught here.
	$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistStatus = new int[PlaylistStatus.values().length];
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
	}
	catch(NoSuchFieldError nosuchfielderror2)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
	}
	catch(NoSuchFieldError nosuchfielderror3)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
	}
	catch(NoSuchFieldError nosuchfielderror4)
	{}
	$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState = new int[PlayerState.values().length];
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
	}
	catch(NoSuchFieldError nosuchfielderror5)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
	}
	catch(NoSuchFieldError nosuchfielderror6)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Playing.ordinal()] = 3;
	}
	catch(NoSuchFieldError nosuchfielderror7)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$PlayerState[PlayerState.Paused.ordinal()] = 4;
	}
	catch(NoSuchFieldError nosuchfielderror8)
	{}
	$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode = new int[RepeatMode.values().length];
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
	}
	catch(NoSuchFieldError nosuchfielderror9)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
	}
	catch(NoSuchFieldError nosuchfielderror10)
	{}
	try
	{
		$SwitchMap$fr$NortaLia$Quran$Audio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
	}
	catch(NoSuchFieldError nosuchfielderror11)
	{}
}
}
