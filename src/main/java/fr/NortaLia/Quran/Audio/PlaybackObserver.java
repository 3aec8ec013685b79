package fr.NortaLia.Quran.Audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * What AudioService hears while it plays: its AudioPlayer's prepared, completion and error
 * callbacks (forwarded by PreparedDelegate, CompletionDelegate and ErrorDelegate once the player
 * state is updated) and the audio focus changes.
 */
public interface PlaybackObserver
	extends
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	AudioManager.OnAudioFocusChangeListener
{
}
