/*
 * Plays one playlist at a time through a single AudioPlayer and broadcasts every change within
 * this app. Start actions lead into play and load, which reset the player and record the loaded
 * track and its playlist. load then sets the data source (an asset descriptor or a URL) and
 * prepares asynchronously. onPrepared calls startPlayback, which takes the audio focus and starts
 * the position ticker. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it. stop resets all and stops the service; completion, errors and focus
 * changes feed back into these same methods.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, through an AudioPlayer. The screens bind it (action
 * START) to read its state and hand it their playlist, and start it with the play, pause, stop,
 * next and previous actions it names. It tells them what happens with the STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 * <p>
 * Bundled tracks play from the assets folder of the playlist, every other track from its URL.
 */
public class AudioService extends Service implements PlaybackEvents {
	
	private static final String TAG = "AudioService";
	
	static final String ACTION_PLAY = "fr.NortaLia.Quran.Audio.audio.action.PLAY";
	static final String ACTION_PAUSE = "fr.NortaLia.Quran.Audio.audio.action.PAUSE";
	static final String ACTION_STOP = "fr.NortaLia.Quran.Audio.audio.action.STOP";
	static final String ACTION_NEXT = "fr.NortaLia.Quran.Audio.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "fr.NortaLia.Quran.Audio.audio.action.PREVIOUS";
	
	static final String STATE_CHANGED = "fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = "fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED =
		"fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = "fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED";
	static final String ERROR = "fr.NortaLia.Quran.Audio.broadcast.ERROR";
	
	static final String EXTRA_STATE = "fr.NortaLia.Quran.Audio.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = "fr.NortaLia.Quran.Audio.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "fr.NortaLia.Quran.Audio.extra.TRACK_INDEX";
	
	private static final long POSITION_PERIOD_MILLIS = 1000;
	
	/**
	 * The ticker runs on the main thread, the same thread as the service's lifecycle calls such as
	 * onStartCommand.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/** Broadcasts the position every second while playing. */
	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			broadcastPosition(getPosition());
			// The ticker reposts itself until removeCallbacks. pause, stop, load and onCompletion
			// remove it, and startPlayback removes it before posting, so that only one loop runs
			// at a time.
			handler.postDelayed(this, POSITION_PERIOD_MILLIS);
		}
	};
	
	private final ResetPlaybackRunnable playlistSync =
		new ResetPlaybackRunnable(new PlaybackHost(this));
	
	private AudioPlayer player;
	
	private AudioManager audioManager;
	
	private Playlist playlist;
	
	/** The track given to the player, null while stopped. */
	private volatile AudioItem loadedItem;
	
	/** The playlist the loaded track came from. */
	private Playlist loadedPlaylist;
	
	/**
	 * Volatile for the same reason: BackgroundLoadTask calls isPlaying and isPaused from
	 * doInBackground.
	 */
	private volatile PlayerState state = PlayerState.Stopped;
	
	/** Set when the service paused itself on a transient loss of audio focus. */
	private boolean pausedForFocus;
	
	/** The screens' auto-play request, read back by their list refresh. */
	private boolean autoPlay;
	
	/** The PLAYER_TYPE extra of the last intent, echoed in STATE_CHANGED. */
	private int playerType;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		this.player = new AudioPlayer();
		// The service itself receives the prepared, completion and error events, so these
		// listeners must be set before the first load.
		this.player.preparedListener = this;
		this.player.completionListener = this;
		this.player.errorListener = this;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent != null ? intent.getAction() : null;
		if (action != null)
		{
			// An intent without the extra keeps the last value.
			this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
			// Any action clears the flag, so onAudioFocusChange will not resume a track whose
			// state the user has since changed.
			this.pausedForFocus = false;
			if (ACTION_PLAY.equals(action))
			{
				// A missing extra gives -1, and play then falls back to the current index.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause();
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_NEXT.equals(action) && this.playlist != null)
			{
				// NEXT and PREVIOUS always go through load, which resets the player and starts
				// from the beginning; if the new index holds no track, load stops. Without a
				// playlist both are ignored.
				this.playlist.advance(AdvanceMode.MANUAL);
				load(this.playlist.getCurrentIndex());
			}
			else if (ACTION_PREVIOUS.equals(action) && this.playlist != null)
			{
				this.playlist.previous();
				load(this.playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: a killed service is not recreated just to receive a null intent.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// The ticker is removed before release so that it cannot query a released player.
		this.handler.removeCallbacks(this.positionTicker);
		this.audioManager.abandonAudioFocus(this);
		this.player.release();
		super.onDestroy();
	}
	
	public String getPlayAction()
	{
		return ACTION_PLAY;
	}
	
	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}
	
	public String getStopAction()
	{
		return ACTION_STOP;
	}
	
	public String getNextAction()
	{
		return ACTION_NEXT;
	}
	
	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
	
	public Playlist getPlaylist()
	{
		return this.playlist;
	}
	
	/**
	 * The screens hand their playlist over before they send an action, then call refresh().
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}
	
	/**
	 * Brings playback in line with the playlist just handed over.
	 */
	public void refresh()
	{
		this.playlistSync.run();
	}
	
	/**
	 * The playlist (a screen's fresh build, its feeds expanded anew) takes the player's state.
	 */
	void expandPlaylist()
	{
		if (this.playlist != null)
		{
			this.playlist.setPlayerState(this.state);
		}
	}
	
	/**
	 * Stops a loaded track that came from another playlist or that the playlist no longer holds.
	 */
	void resetPlayback()
	{
		// Example: a track loaded from playlist A is playing and a screen hands over B.
		// isSamePlaylist fails, so playback stops even mid-track.
		if (this.loadedItem != null
			&& (this.playlist == null || !this.playlist.isSamePlaylist(this.loadedPlaylist)
				|| this.playlist.indexOf(this.loadedItem) == -1))
		{
			stop();
		}
	}
	
	/**
	 * A screen sets its auto-play option when it hands its playlist over on connecting, and
	 * clears it before the user's own play, pause or stop.
	 */
	public void setAutoResume(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}
	
	/**
	 * @return the auto-play request a screen last set: its list refresh then starts the first track
	 */
	public boolean shouldAutoPlay()
	{
		return this.autoPlay;
	}
	
	public PlayerState getState()
	{
		return this.state;
	}
	
	public boolean isPlaying()
	{
		return this.state == PlayerState.Playing;
	}
	
	public boolean isPaused()
	{
		return this.state == PlayerState.Paused;
	}
	
	public boolean isStopped()
	{
		return this.state == PlayerState.Stopped;
	}
	
	/**
	 * @return true while the track comes over the network rather than from the assets (the
	 *         screens' cache passes ask this from a background thread, so the player is not touched)
	 */
	public boolean isStreaming()
	{
		final AudioItem item = this.loadedItem;
		return item != null && !item.isAsset();
	}
	
	/**
	 * @return true when a track is prepared, playing or paused: its position and duration count
	 */
	public boolean hasTrack()
	{
		return this.state == PlayerState.Playing || this.state == PlayerState.Paused;
	}
	
	/**
	 * @return the position in milliseconds, -1 without a track
	 */
	public int getPosition()
	{
		// In Stopped or Preparing there is no prepared track, so the player is not queried.
		return hasTrack() ? this.player.getCurrentPosition() : -1;
	}
	
	/**
	 * @return the duration in milliseconds, -1 without a track
	 */
	public int getDuration()
	{
		return hasTrack() ? this.player.getDuration() : -1;
	}
	
	/**
	 * Seeks in the current track (not in a live stream) and broadcasts the new position.
	 */
	public void seekTo(int position)
	{
		// hasTrack implies a loaded item: Paused and Playing are reached only after load set
		// loadedItem, and stop clears it together with the state.
		if (hasTrack() && !this.loadedItem.getSource().isLiveStream()
			&& this.player.isAllowed(PlayerAction.SEEK_TO))
		{
			this.player.seekTo(position);
			// The requested position is broadcast rather than read back.
			broadcastPosition(position);
		}
	}
	
	/**
	 * @return the loaded track, else the current track of the playlist; null without either
	 */
	public AudioItem getCurrentItem()
	{
		if (this.loadedItem != null) return this.loadedItem;
		return this.playlist != null ? this.playlist.getCurrentItem() : null;
	}
	
	/**
	 * @return the title of the current track, exactly the no_track text without one
	 */
	public String getNowPlayingText()
	{
		final AudioItem item = getCurrentItem();
		// Example: an untitled item with an empty uri gives "", which becomes the no_track string.
		final String text = item != null ? item.toString() : "";
		return text.length() > 0 ? text : getString(R.string.no_track);
	}
	
	public RepeatMode getRepeatMode()
	{
		return this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
	}
	
	public void setRepeatMode(RepeatMode mode)
	{
		if (this.playlist != null)
		{
			this.playlist.setRepeatMode(mode);
		}
	}
	
	public PlaylistMode getPlaylistMode()
	{
		return this.playlist != null ? this.playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}
	
	/**
	 * Plays the track at a play position (the current one for an invalid position). The track
	 * already loaded from this playlist goes on playing, or resumes if paused.
	 */
	private void play(int index)
	{
		if (this.playlist == null || this.playlist.size() == 0)
		{
			broadcastNowPlayingText();
			return;
		}
		if (!this.playlist.isValidIndex(index))
		{
			// Example: index -1 with current index 3 plays 3; with current index -1 it plays 0.
			index = Math.max(this.playlist.getCurrentIndex(), 0);
		}
		// When the same track of the same playlist is already loaded and not stopped, nothing is
		// reloaded: a paused track resumes, and a playing or preparing one goes on.
		if (this.state != PlayerState.Stopped && this.playlist.isSamePlaylist(this.loadedPlaylist)
			&& AudioItem.isSameItem(this.loadedItem, this.playlist.getItem(index)))
		{
			this.playlist.setCurrentIndex(index);
			if (this.state == PlayerState.Paused) startPlayback();
			return;
		}
		load(index);
	}
	
	/**
	 * Gives the player the track at a play position and prepares it; onPrepared starts it.
	 * Stops when the position holds no track.
	 */
	private void load(int index)
	{
		final AudioItem item = this.playlist.getItem(index);
		if (item == null)
		{
			stop();
			return;
		}
		this.playlist.setCurrentIndex(index);
		// The ticker stops and the player is reset before the new track is set, so no position of
		// the old track is broadcast afterwards.
		this.handler.removeCallbacks(this.positionTicker);
		this.player.reset();
		this.loadedItem = item;
		this.loadedPlaylist = this.playlist;
		// Preparing is set before prepareAsync because onPrepared starts playback only in that
		// state; a pause in the meantime turns it to Paused and the track waits.
		setState(PlayerState.Preparing);
		sendBroadcast(broadcast(TRACK_CHANGED));
		broadcastNowPlayingText();
		try
		{
			if (item.isAsset())
			{
				// Asset tracks are opened as the playlist folder, a slash, then the uri, inside
				// the app's assets.
				final AssetFileDescriptor fd =
					getAssets().openFd(this.playlist.getFolder() + "/" + item.getUri());
				try
				{
					this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
						fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else
			{
				this.player.setDataSource(item.getUri());
			}
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			Log.w(TAG, "cannot play " + item.getUri(), e);
			fail(item);
		}
	}
	
	/**
	 * Starts or resumes the prepared track once the audio focus is granted. A track paused while
	 * it was still preparing goes back to preparing: onPrepared starts it.
	 */
	private void startPlayback()
	{
		if (!this.player.isAllowed(PlayerAction.START))
		{
			setState(PlayerState.Preparing);
			return;
		}
		// Without the focus the track is left Paused and the player is not started; a later play
		// or focus gain tries again.
		if (this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
			AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			setState(PlayerState.Paused);
			return;
		}
		this.player.start();
		setState(PlayerState.Playing);
		this.handler.removeCallbacks(this.positionTicker);
		this.handler.post(this.positionTicker);
	}
	
	private void pause()
	{
		// Only a playing track touches the player; pause while Stopped or already Paused changes
		// nothing and sends nothing.
		if (this.state == PlayerState.Playing)
		{
			this.player.pause();
			this.handler.removeCallbacks(this.positionTicker);
			setState(PlayerState.Paused);
		}
		else if (this.state == PlayerState.Preparing)
		{
			// onPrepared leaves a paused track prepared.
			setState(PlayerState.Paused);
		}
	}
	
	private void stop()
	{
		this.handler.removeCallbacks(this.positionTicker);
		// The player is reset and loadedItem cleared before Stopped is broadcast. stopSelf ends
		// only the started state, so a bound screen still keeps the service alive.
		this.player.reset();
		this.loadedItem = null;
		this.audioManager.abandonAudioFocus(this);
		setState(PlayerState.Stopped);
		stopSelf();
	}
	
	/**
	 * Stops, then reports the failure: a screen clears its title on Stopped and shows the error.
	 */
	private void fail(AudioItem item)
	{
		// stop runs first, so the STATE_CHANGED Stopped broadcast is sent before ERROR.
		stop();
		sendBroadcast(broadcast(ERROR)
			.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, item.toString())));
	}
	
	private void setState(PlayerState state)
	{
		// No equality check: setting the same state again still updates the playlist and
		// broadcasts.
		this.state = state;
		if (this.playlist != null)
		{
			this.playlist.setPlayerState(state);
		}
		sendBroadcast(broadcast(STATE_CHANGED)
			.putExtra(EXTRA_STATE, state.name())
			.putExtra(EXTRA_PLAYER_TYPE, this.playerType));
	}
	
	private void broadcastNowPlayingText()
	{
		sendBroadcast(broadcast(NOW_PLAYING_TEXT_CHANGED)
			.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}
	
	private void broadcastPosition(int position)
	{
		sendBroadcast(broadcast(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}
	
	private Intent broadcast(String action)
	{
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Only a track still in Preparing starts; one paused meanwhile stays prepared until play
		// resumes it.
		if (this.state == PlayerState.Preparing)
		{
			startPlayback();
		}
	}
	
	/**
	 * At a track's end, moves on as the repeat mode says, or stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		this.handler.removeCallbacks(this.positionTicker);
		if (this.playlist != null)
		{
			// The AUTOMATIC advance applies the repeat mode, and a current index of -1 afterwards
			// means there is no next track, so playback stops.
			this.playlist.advance(AdvanceMode.AUTOMATIC);
			if (this.playlist.getCurrentIndex() != -1)
			{
				load(this.playlist.getCurrentIndex());
				return;
			}
		}
		stop();
	}
	
	/**
	 * Handles the error itself (true), so MediaPlayer does not report a completion after it.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		Log.w(TAG, "player error " + what + "/" + extra);
		// fail needs an item for its message; without a loaded track the empty item is used, so
		// the title in the text is empty.
		fail(this.loadedItem != null ? this.loadedItem : AudioItem.empty());
		return true;
	}
	
	/**
	 * Pauses on a transient loss of the audio focus and resumes on its return, unless the user
	 * played, paused or stopped in between.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				// Resumes only a pause this service made itself, and only while the track is still
				// Paused.
				if (this.pausedForFocus && this.state == PlayerState.Paused)
				{
					this.pausedForFocus = false;
					startPlayback();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (this.state == PlayerState.Playing)
				{
					pause();
					// The flag is set after pausing so that the next AUDIOFOCUS_GAIN resumes the
					// track.
					this.pausedForFocus = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A lasting loss pauses without setting the flag, so the focus coming back later
				// leaves the track paused.
				this.pausedForFocus = false;
				pause();
				break;
			default:
				break;
		}
	}
}
