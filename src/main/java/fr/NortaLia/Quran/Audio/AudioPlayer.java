/*
 * Wraps an Android MediaPlayer and mirrors its lifecycle in the state field, so that each
 * operation can ask PlayerAction.isAllowedIn whether the native call is valid before making it,
 * and throw IllegalStateException when it is not. Most operations follow the same order: record
 * the action through setAction, check it, call the native player, then move the state. Delegates
 * attached to the native player update the state on prepared, completion and error, then forward
 * to the optional listeners held in the fields. For http, https or rtsp paths it keeps a
 * clock-based position estimate (seek offset plus time since start), which getCurrentPosition
 * returns until the native player reports a non-zero position.
 */
package fr.NortaLia.Quran.Audio;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

public final class AudioPlayer {
	
	/**
	 * Wall-clock time when tracked playback last started or resumed, or 0 while the clock is not
	 * running; pause and getCurrentPosition read 0 as "not running".
	 */
	long playStartMillis;

	/**
	 * Position in milliseconds reached before playStartMillis; seekTo sets it and pause adds the
	 * elapsed time to it.
	 */
	long seekOffsetMillis;

	/**
	 * True while the position is estimated from the clock; setDataSource sets it and
	 * getCurrentPosition clears it.
	 */
	boolean trackingPosition;

	PlayerController controller;

    /**
     * Optional client listeners; the prepared, completion and error delegates call these only
     * after updating the state.
     */
    MediaPlayer.OnPreparedListener preparedListener;

    MediaPlayer.OnCompletionListener completionListener;

    /**
     * These optional listeners are attached directly to the native player, and only in
     * reinitialize when they are non-null.
     */
    MediaPlayer.OnSeekCompleteListener seekCompleteListener;

    MediaPlayer.OnErrorListener errorListener;
    
    MediaPlayer.OnInfoListener infoListener;
	
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    
	private SourceListener sourceListener;

	private StateListener stateListener;
	
	/**
	 * Kind and path of the current source; isRemoteSource reads both, and reinitialize resets them
	 * to NONE and "".
	 */
	DataSourceType dataSourceType = DataSourceType.NONE;
	
	String dataSourcePath = "";
	
	/**
	 * Created once per AudioPlayer and attached to every new native player, so state tracking
	 * carries over into reinitialize.
	 */
	private MediaPlayer.OnPreparedListener preparedDelegate = new PreparedDelegate(this);
	
	private MediaPlayer.OnCompletionListener completionDelegate = new CompletionDelegate(this);
	
	private MediaPlayer.OnErrorListener errorDelegate = new ErrorDelegate(this);
	
    /** The native media player. */
	MediaPlayer player;

	/** The current state of the native player. */
	volatile PlayerState2 state;
	
	/** The last action that was to be performed or which is currently being processed. */
	volatile PlayerAction  action;
	
	AudioPlayer()
	{
    	this.player = new MediaPlayer();
    	this.state = PlayerState2.IDLE;
    	this.action = PlayerAction.NONE;
    	
    	// Assign single listener delegates to the native player:
		this.player.setOnPreparedListener(this.preparedDelegate);
		this.player.setOnCompletionListener(this.completionDelegate);
		this.player.setOnErrorListener(this.errorDelegate);
	}
	
	private boolean isPreparing()
	{
		return this.state == PlayerState2.PREPARING;
	}
	
	/**
	 * If the player is preparing, the old instance is released on a new thread through
	 * PlayerReleaser instead of on the calling thread.
	 */
	public final void reinitialize()
	{
		// Release the current player 
    	if (this.isPreparing()) new Thread(new PlayerReleaser(this.player)).start();
    	else
    	{
	    	// After release() the player field is null, so reinitializing a released player only
	    	// builds a new one.
	    	if (this.player != null)
	    	{
	    		this.player.release();
	    	}
    	}
		
		// Construct a new player instance:
		this.player = new MediaPlayer();
    	this.setState(PlayerState2.IDLE);
    	this.action = PlayerAction.NONE;
    	
    	if (this.sourceListener != null)
    	{
    		// The listener declares no callback to notify.
    		SourceListener listener = this.sourceListener;
    	}
    	this.dataSourceType = DataSourceType.NONE;
    	this.dataSourcePath = "";
    	
    	// Re-assign single listener delegates to the native player:
		this.player.setOnPreparedListener(this.preparedDelegate);
		this.player.setOnCompletionListener(this.completionDelegate);
		this.player.setOnErrorListener(this.errorDelegate);
		// The native player is new, so each non-null optional listener has to be attached to it
		// again here.
		if (this.bufferingUpdateListener != null) 
			this.player.setOnBufferingUpdateListener(this.bufferingUpdateListener);
		if (this.infoListener != null)
			this.player.setOnInfoListener(this.infoListener);
		if (this.seekCompleteListener != null)
			this.player.setOnSeekCompleteListener(this.seekCompleteListener);
		if (this.videoSizeListener != null)
			this.player.setOnVideoSizeChangedListener(this.videoSizeListener);
	}
	
    public final void setVolume(float left, float right)
    {
    	this.setAction(PlayerAction.SET_VOLUME);
		
		// The action is recorded before the check, so it names the last attempted operation even
		// when that operation throws.
		if (!this.isAllowed(PlayerAction.SET_VOLUME)) throw new IllegalStateException();
		
        this.player.setVolume(left, right);
    }

    public final void seekTo(int msecs)
    {
    	this.setAction(PlayerAction.SEEK_TO);
		
		if (!this.isAllowed(PlayerAction.SEEK_TO)) throw new IllegalStateException();
		
        this.player.seekTo(msecs);
		// Example: seekTo(30000) while STARTED sets the offset to 30000 and restarts the clock at
		// now; in any other state the clock stays at 0, so the estimate stays at 30000.
		if (this.trackingPosition)
		{
			this.seekOffsetMillis = msecs;
			this.playStartMillis = 
				this.state == PlayerState2.STARTED
				? System.currentTimeMillis() 
				: 0; 
		}
    }
	
    final void setAction(PlayerAction action)
    {
		// Only actions that report isTracked replace the action field; the others leave it
		// unchanged.
		if (action.isTracked())
    	{
    		this.action = action;
    	}
		if (this.sourceListener != null)
		{
			// The listener declares no callback to notify.
			SourceListener listener = this.sourceListener;
		}
    }
    
    final void setState(PlayerState2 state)
    {	
    	// Setting the current state again changes nothing.
    	if (state != this.state)
		{
		    if (this.stateListener != null)
		    {
		    	// The listener declares no callback to notify.
		    	StateListener listener = this.stateListener;
		    }
		    this.state = state;
		}
    }
    
    public final void setDataSource(String path) throws IOException
    {
    	this.setAction(PlayerAction.SET_DATA_SOURCE);
		
		// A source can be set only from IDLE; reset or reinitialize must come before a new source
		// is set.
		if (this.state != PlayerState2.IDLE) throw new IllegalStateException(); 

    	try
		{
			// Assign the data source to the native player:
			this.player.setDataSource(path);
	    	
			// Update internal state representation:
	    	this.dataSourceType = DataSourceType.PATH_OR_URL;
	    	this.dataSourcePath = path;
    		this.setState(PlayerState2.INITIALIZED);
    		// isRemoteSource needs the INITIALIZED state set on the line before (through
    		// isLoaded), so these two lines must stay in this order.
    		this.trackingPosition = isRemoteSource();
		}
		catch (IllegalArgumentException ex)
		{
			// Each failure moves the state to ERROR and rethrows the same exception to the caller.
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
		catch (IllegalStateException ex)
		{
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
		catch (IOException ex)
		{
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
    }
    
    /**
     * Valid only from IDLE, like setDataSource(String). Used for bundled tracks, which are read
     * from an AssetFileDescriptor: the caller may close it once this returns.
     */
    public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException
    {
    	this.setAction(PlayerAction.SET_DATA_SOURCE);
		
		if (this.state != PlayerState2.IDLE) throw new IllegalStateException(); 

    	try
		{
			this.player.setDataSource(fd, offset, length);
	    	
	    	this.dataSourceType = DataSourceType.FILE_DESCRIPTOR;
	    	this.dataSourcePath = "";
    		this.setState(PlayerState2.INITIALIZED);
    		// Descriptor sources are never position-tracked, because isRemoteSource checks path
    		// sources only.
    		this.trackingPosition = false;
		}
		catch (IOException | RuntimeException ex)
		{
			this.setState(PlayerState2.ERROR);
			throw ex;
		}
    }
    
    /**
     * The preparedListener hears when the player is PREPARED.
     */
    public final void prepareAsync()
    {
    	this.setAction(PlayerAction.PREPARE);
		
		if (!this.isAllowed(PlayerAction.PREPARE)) throw new IllegalStateException();
		
        this.player.prepareAsync();
        // The state changes only after prepareAsync returns; PreparedDelegate later moves it to
        // PREPARED.
        this.setState(PlayerState2.PREPARING);
    }
    
    /**
     * Starts or resumes playback. While tracking, the clock starts from the current offset.
     */
    public final void start()
    {
    	this.setAction(PlayerAction.START);
		
		if (!this.isAllowed(PlayerAction.START)) throw new IllegalStateException();
		
        this.player.start();
		if (this.trackingPosition)
		{
			// The offset is left as it is, so the estimate becomes offset plus the time elapsed
			// since now.
			this.playStartMillis = System.currentTimeMillis();
		}
        this.setState(PlayerState2.STARTED);
    }
    
    /**
     * Returns 0 when the state forbids the query; a live stream has no duration either.
     */
    public final int getDuration()
    {
		this.setAction(PlayerAction.GET_DURATION);
		
		// The forbidden case and the native result can both give 0, so 0 alone does not tell a
		// caller which happened.
		return this.isAllowed(PlayerAction.GET_DURATION) ? this.player.getDuration() : 0;
    }
    
    public final void setLooping(boolean looping)
    {
    	this.setAction(PlayerAction.SET_LOOPING);
		
		if (!this.isAllowed(PlayerAction.SET_LOOPING)) throw new IllegalStateException();
		
        this.player.setLooping(looping);
    }
    
    public final boolean isLoaded()
    {
    	// isPlaying is also called here, so isLoaded records IS_PLAYING through setAction as a
    	// side effect.
    	return (
			this.isPlaying() 
			
			|| this.isPaused()
	        
	        || this.state == PlayerState2.INITIALIZED		// initialized media player holds its data source
	        || this.state == PlayerState2.PREPARING		// state before the media player becomes prepared 
			
	        || this.state == PlayerState2.PREPARED
			
	        || this.state == PlayerState2.PLAYBACK_COMPLETED
    	
    	);
    }
    
	public final boolean isAllowed(PlayerAction action)
	{
		return action.isAllowedIn(this.state);
	}
	
	public final boolean isRemoteSource()
	{
		if (this.isLoaded()) switch (this.dataSourceType)
		{
			case PATH_OR_URL:;
				String source = this.dataSourcePath;
				if (
					( source != null ) 
					&& (
						( source.length() > 4
						&& "http:".equalsIgnoreCase(source.substring(0, 5))
						) 
						
						|| ( source.length() > 5
						&& "https:".equalsIgnoreCase(source.substring(0, 6)) 
						)
						
						|| ( source.length() > 4
						&& "rtsp:".equalsIgnoreCase(source.substring(0, 5)) 
						)
					)
				) return true;
		}
		
		return false;
	}
	
	public final boolean isPlaying()
	{
		this.setAction(PlayerAction.IS_PLAYING);
		
		return this.isAllowed(PlayerAction.IS_PLAYING) ? this.player.isPlaying() : false;
	}
	
	public final boolean isPaused()
	{
		return this.state == PlayerState2.PAUSED;
	}
	
    public final void pause()
    {
    	this.setAction(PlayerAction.PAUSE);
		
		if (!this.isAllowed(PlayerAction.PAUSE)) throw new IllegalStateException();
		
        this.player.pause();
		// Example: clock started at t=1000 with offset 0, then a pause at t=4000 gives offset 3000
		// and stops the clock.
		if (this.trackingPosition && (this.playStartMillis > 0))
		{
			this.seekOffsetMillis += System.currentTimeMillis() - this.playStartMillis;
			this.playStartMillis = 0;
		}
        this.setState(PlayerState2.PAUSED);
    }
	
    public final void reset()
    {
		// Unlike the other operations, reset skips the isAllowed check and is attempted in every
		// state.
		this.setAction(PlayerAction.RESET);
		
		// Allow reset action in any state
		
        this.player.reset();
		if (this.trackingPosition) 
		{
			this.playStartMillis = 0;
			this.seekOffsetMillis = 0;
		}
        this.setState(PlayerState2.IDLE);
    }
	
    public final synchronized void release()
    {
    	// Read before the state becomes RELEASING, which would otherwise make this check false.
    	boolean isPreparing = this.isPreparing();
    	this.setAction(PlayerAction.RELEASE);
    	// Set intermediate state to indicate release occurring
    	this.setState(PlayerState2.RELEASING);
    	// Release all media resources
    	if (isPreparing) new Thread(new PlayerReleaser(this.player)).start();
    	else this.player.release();
    	// Set final state to indicate release was issued
    	this.setState(PlayerState2.RELEASED);
    	// From here on, reinitialize is the way to get a usable native player again.
    	this.player = null;
    }
    
    public final int getCurrentPosition()
    {
		this.setAction(PlayerAction.GET_CURRENT_POSITION);
		
    	if (this.isAllowed(PlayerAction.GET_CURRENT_POSITION))
    	{
    		if (this.trackingPosition)
			{
				int position = this.player.getCurrentPosition();
				// Has the player media informed at last?
				if (position == 0)
				{
					// Example: offset 30000, clock started at t=10000, queried at t=12500, so the
					// result is 32500; with a zero offset and no clock running, the result is 0.
					if (this.seekOffsetMillis > 0 || this.playStartMillis > 0)
					{
						long realpos = this.seekOffsetMillis;
						if (this.playStartMillis > 0)
						{
							realpos += System.currentTimeMillis() - this.playStartMillis;
						}
						return (int) realpos;
					}
					return 0;
				}
				else
				{
					// Player started
					this.seekOffsetMillis = 0;
					this.playStartMillis = 0;
					this.trackingPosition = false;
					return position;
				}
			}
			else
			{
				return this.player.getCurrentPosition();
			}
    	}
		else return 0;
    }
}
