/*
 * Audio list screen that plays one fixed playlist, built from four resource arrays, through a
 * bound playback service. The list comes either straight from the resources or, when expandable,
 * through the playlist manager service, whose broadcasts reach the playlist receiver and replace
 * the screen's playlist. onStart binds the playback and cache services and registers three
 * receivers; onStop saves the playlist and undoes all of it, so every binding and receiver lives
 * between those two calls. Buttons, row clicks, context and options menus turn into intents or
 * direct calls on the services. Shuffle and repeat modes are kept in shared preferences and the
 * list scroll position in the activity's own preferences.
 */
package fr.NortaLia.Quran.Audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio26909 extends SherlockListActivity implements View.OnClickListener
{
	
	private Audio26909$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not resolved yet; onCreate looks the theme up only while the value is still -1.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Bound playback service; null before the connection completes and after onDestroy, so every
	 * use checks for null first.
	 */
	AudioService audioService;
	private Audio26909$AudioServiceReceiver audioServiceReceiver;
	/**
	 * onStop unbinds the playback service only while this is true, then clears it.
	 */
	boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued, so onStart and playTrack never issue a second bind before
	 * the connection completes; onStop clears it with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * Screen's playlist, null until built or loaded; the receivers replace it when the manager
	 * delivers a playlist.
	 */
	Playlist playlist;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	SeekBar seekBar;
	TextView timeCurrent;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private PlaylistLoadTask cacheRefreshTask;
	private View trackInfoView;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackTask;
	/**
	 * Read and cleared by bindListAdapter once both the playlist and the service exist; onCreate
	 * resets it to false.
	 */
	boolean playlistSyncPending;
	/**
	 * True when the track arrays allow expansion; decides whether the playlist goes through the
	 * manager service, is saved in onStop and is reloaded in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfiguration;
	private int rotationIndex = -1;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then cleared after it is
	 * applied once.
	 */
	private Parcelable listState;
	private Audio26909$SetRingtoneReceiver setRingtoneReceiver;
	boolean cacheServiceBound;
	private final Handler mainHandler = new Handler();
	private ServiceConnection audioConnection = new AudioServiceConnection5(this);
	private MenuItem refreshMenuItem;
	/**
	 * Added to each list row position to give the playlist index, e.g. row 2 with offset 0 is
	 * track 2.
	 */
	private int playlistOffset;
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new CacheServiceConnection9(this);
	private static boolean continuousPlay = true;
	boolean blinkVisible = false;
	/**
	 * Blinks the current-time label while playback is paused; receivers start and stop it on state
	 * changes.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable4(this));
	/**
	 * Dialog ids given to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_LIST_STATE = "listState";
	/**
	 * Context menu codes are used as menu group ids; the menu item id carries the row position
	 * instead.
	 */
	static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_USE_AS_RINGTONE = 1;
	private static final int CONTEXT_USE_AS_NOTIFICATION = 2;
	private static final int CONTEXT_USE_AS_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_PLAY_LOCALLY = 15;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_START_PLAYBACK = 14;
	private static final int CONTEXT_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_STOP_PLAYBACK = 17;
	private static final int CONTEXT_RESET_PLAIN = 18;
	private static final int CONTEXT_DELETE_DOWNLOADED = 19;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;
	private TextView trackTitleView;
	private TextView timeTotal;
	private Toast statusToast = null;
	/**
	 * Posted one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable7(this);
	/**
	 * Same file name is passed to the manager for load, expand and save, so all three work on one
	 * saved playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio26909_playlist.json";
	/**
	 * Preference keys holding enum names in the shared preferences file that getShuffleMode and
	 * getRepeatMode read.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String ACTION_LOAD = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.action.LOAD";
	private static final String MAX_AGE = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Construit un texte d'introduction pour la lecture en cours
     */
    private String buildNowPlayingText(AudioItem track)
    {
    	// Starts empty, so a null track still goes through the listening_to format below.
    	String action = "";
    	if (track != null)
    	{
    		action = track.getTitle();
    		// With a title, artist, album and year are added in brackets, comma separated, in that
    		// order, each only when non-empty: title "A", artist "B", year "2000" gives "A (B,
    		// 2000)"; title "A" with only album "C" gives "A (C)".
    		if (action != null && action.length() > 0)
    		{
    			String artist = track.getArtist();
    			String album = track.getAlbum();
    			String year = track.getYear();
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasArtist || hasAlbum || hasYear)
    			{
    				action = action + " (";
    				if (hasArtist)
    				{
    					action = action + artist;
    					if (hasAlbum)
    					{
    						action = action + ", " + album;
    					}
    					if (hasYear)
    					{
    						action = action + ", " + year;
    					}
    				}
    				else if (hasAlbum)
    				{
    					action = action + album;
    					if (hasYear)
    					{
    						action = action + ", " + year;
    					}
    				}
    				else if (hasYear)
    				{
    					action = action + year;
    				}
    				action = action + ")";
    			}
    			// The Uri is appended only in the titled branch, after a space, e.g. "A (C) "
    			// followed by the Uri.
    			if (track.isUriShown())
    			{
    				if (action.length() > 0)
    				{
    					action += " ";
    				}
    				action += track.getUri();
    			}
    		}
    		else
    		{
    			// Without a title the Uri alone stands in, or an empty string when there is none.
    			String path = track.getUri();
    			if (path != null && path.length() > 0)
    			{
    				action = track.getUri();
    			}
    			else
    			{
    				action = "";
    			}
    		}
    	}
    	action = getString(R.string.listening_to, action);
    	return action;
    }
	
	private void setItemAsRingtone(int position, int ringtoneType)
	{
		// The ringtone service is started only with external storage mounted; otherwise a toast
		// names the sound type that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range position gives a null item and the "could not get selected item"
				// toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams are refused, and a phone ringtone is refused on a device
					// without telephony; notification and alarm sounds still go ahead there.
					if (item.getSource().isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType));
				    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist folder and the sound type; its
						// outcome arrives as a broadcast to the ringtone receiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
			    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
	    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager service to read the saved playlist file; maxAgeMillis is 0 to force a
		// reload or a day otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent(ACTION_LOAD, null, this, Audio26909_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra(MAX_AGE, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Indique si la piste est deja presente dans le cache audio
	 */
	boolean isTrackCached(String uri)
	{
		// False whenever the cache service is not bound or the Uri is null or empty; otherwise
		// true only when a file exists at the cache service's path for that Uri.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	/** The screen's option flag, handed to the playback service on connect. */
	static boolean isContinuousPlay()
	{
		return continuousPlay;
	}

	/**
	 * Same static flag as isContinuousPlay.
	 */
	static boolean getContinuousPlay()
	{
		return continuousPlay;
	}

	/** On connect to a paused service, the time label blinks as it does after a pause. */
	static void showPausedState(Audio26909 activity)
	{
		if (activity.progressTicker != null && activity.timeCurrent != null)
		{
			activity.progressTicker.startBlinking();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	static void startPendingSync(Audio26909 activity)
	{
		// Rebinding the list makes bindListAdapter act on a pending playlist sync.
		activity.bindListAdapter(activity.getListView());
	}

	/** Puts the list back at the first row and offset that the saved list position holds. */
	static void restoreListScroll(Audio26909 activity)
	{
		SharedPreferences playerPrefs = activity.getPreferences(MODE_PRIVATE);
		// Both values default to 0, so with nothing saved the list starts at its first row.
		activity.getListView().setSelectionFromTop(playerPrefs.getInt("listIndex", 0), playerPrefs.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void updateConnectionState(Audio26909 activity)
	{
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
		// audioService must be connected before this is called, since its play state is read
		// without a null check.
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());

		// A previous cache pass is cancelled first, so at most one pass started here runs at a
		// time.
		if (activity.cacheRefreshTask != null)
		{
			activity.cacheRefreshTask.cancel(true);
		}

		PlaylistCacheRefreshTask task = new PlaylistCacheRefreshTask();
		task.owner = activity;
		activity.cacheRefreshTask = task;
		task.execute();
	}

	static void clearServiceReference(Audio26909 activity)
	{
		activity.audioCacheService = null;
	}

	static void clearTrackInfoItem(Audio26909 activity)
	{
		activity.gettingTrackInfo = null;
	}

	static void clearTrackInfoTask(Audio26909 activity)
	{
		activity.trackTask = null;
	}

	static void resetTrackInfoScroll(Audio26909 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Aligne la liste de lecture du service audio sur la liste donnee
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing unless both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				// The service's playlist is compared with the screen's current playlist field, not
				// with newPlaylist. When the two are identical the index matching is skipped and
				// only the player state is copied.
				if (!audioServicePlaylist.isIdentical(playlist))
				{
					// A service busy with an unrelated playlist is left alone: nothing is handed
					// over.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the track the
					// service holds, e.g. index 3 holding that track gives newPlaylist index 3.
					// Otherwise that track is searched in newPlaylist, by item and then by Uri,
					// e.g. found at 7 gives 7; -1 when it is missing.
					if (audioServiceIndex == -1 ||
						!AudioItem.isSameItem(audioServicePlaylist.getItem(audioServiceIndex), audioService.getCurrentItem()))
					{
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							audioServiceIndex = newPlaylist.indexOf(trackItem);
							if (audioServiceIndex == -1)
							{
								// fall back to searching the track by its Uri
								audioServiceIndex = newPlaylist.indexOfUri(trackItem.getUri());
							}
						}
						else
						{
							audioServiceIndex = -1;
						}
					}
					// A -1 or out-of-range result leaves newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(audioServiceIndex))
					{
						newPlaylist.setCurrentIndex(audioServiceIndex);
					}
				}
				// The service's state is copied so the rows can show whether the current track
				// plays, is paused or stopped.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached also when the service had no playlist, so a fresh service always receives
			// the screen's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View w)
	{
		if (w != null)
		{
			int id = w.getId();
			if (id == R.id.play)
			{
				// Hands the screen's playlist to the service before starting, so play always
				// resumes from the screen's current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null? playlist.getCurrentIndex(): 0;
					startIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
					startIntent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
					startService(startIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist the service moves between tracks;
				// otherwise only the screen's cursor moves and the rows redraw.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between the two shuffle modes and shows the new state in a short toast.
				PlaylistMode mode = getShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(PlaylistMode.SHUFFLE, message);
				}
				else
				{
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(PlaylistMode.SEQUENTIAL, message);
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
				{
					String repeatOne = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, repeatOne);
					break;
				}
				case ONE_TRACK:
				{
					String repeatAll = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, repeatAll);
					break;
				}
				case ALL_TRACKS:
				{
					String repeatOff = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, repeatOff);
					break;
				}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean success = true;
		// Holds the row position set as item id in onCreateContextMenu.
		int rowPosition = item.getItemId();
		Intent shareIntent;
		if (rowPosition != -1)
		{
			// Row position plus offset gives the playlist index, e.g. row 4 with offset 0 is track
			// 4.
			int trackIndex = playlistOffset + rowPosition;
			switch (item.getGroupId())
			{
				case CONTEXT_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							track.getSource().isLiveStream();
							gettingTrackInfo = track;
			    			showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						// Only downloadable tracks that are not live streams are fetched. A bound
						// cache service is called directly; otherwise the cache service is started
						// with a DOWNLOAD intent whose autoplay flag is true here.
						if (track != null && track.isDownloadable() && !track.getSource().isLiveStream())
						{
							if (audioCacheService != null)
							{
								String trackPath = track.getUri();
				        		audioCacheService.startDownload(trackPath, false, true);
							}
							else
							{
					        	Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", track.getUri());
				        		intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
				        		startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; with it unbound the choice is
					// ignored.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
			        		audioCacheService.cancelDownload(track.getUri());
						}
					}
					break;
				}
				case CONTEXT_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.getSource().isLiveStream())
						{
							if (audioCacheService != null)
							{
								String trackPath = track.getUri();
				        		audioCacheService.startDownload(trackPath, false, false);
							}
							else
							{
					        	Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", track.getUri());
				        		intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
				        		startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_PLAY_LOCALLY:
				// fall-through
				case CONTEXT_START_PLAYBACK:
				{
					playTrack(trackIndex);
					break;
				}
				case CONTEXT_PAUSE_PLAYBACK:
				{
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track, so another row never interrupts playback.
					if (audioService != null)
					{
						boolean playlistPlaying = false;
						if (playlist != null)
						{
							Playlist audioServicePlaylist = audioService.getPlaylist();
							playlistPlaying = playlist.isSamePlaylist(audioServicePlaylist);
						}
						if (playlistPlaying && playlist.isCurrentIndex(trackIndex))
						{
							audioService.refresh();
							// Auto-resume is turned off so the service stays paused or stopped
							// after this request.
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_STOP_PLAYBACK:
				{
					if (audioService != null)
					{
						boolean playlistPlaying = false;
						if (playlist != null)
						{
							Playlist audioServicePlaylist = audioService.getPlaylist();
							playlistPlaying = playlist.isSamePlaylist(audioServicePlaylist);
						}
						if (playlistPlaying && playlist.isCurrentIndex(trackIndex))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_RESET_PLAIN:
				{
					if (audioService != null && playlist != null)
					{
						boolean playlistPlaying = false;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						playlistPlaying = playlist.isSamePlaylist(audioServicePlaylist);
						boolean refresh = false;
						// For the playing track the player seeks to 0 and the cached position is
						// set to 0. For any other row only the cached position is reset, which
						// needs the bound cache service. The rows redraw only when one of the two
						// ran.
						if (playlistPlaying && playlist.isCurrentIndex(trackIndex))
						{
							refresh = true;
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
							}
						}
						else if (audioCacheService != null)
						{
							refresh = true;
							audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
						}
						if (refresh)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case CONTEXT_DELETE_DOWNLOADED:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							// Deletes through the bound cache service when connected, otherwise
							// through a DELETE intent to it.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.getUri());
							}
							else
							{
					        	Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", track.getUri());
				        		startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_USE_AS_RINGTONE:
				{
					// Each ringtone action is also gated by its enable flag here, not only when
					// the menu is built.
					if (ringtoneEnabled)
					{
						setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case CONTEXT_USE_AS_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case CONTEXT_USE_AS_ALARM:
				{
					if (alarmEnabled)
					{
						setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case CONTEXT_SHARE:
				{
					if (shareEnabled)
					{
						shareIntent = null;
						if (playlist != null)
						{
					    	AudioItem track = playlist.getItem(trackIndex);
					    	if (track != null)
					    	{
					    		String nowPlayingText = buildNowPlayingText(track);
						    	// If the built text is empty, the app name fills the listening_to
						    	// format instead.
						    	if (nowPlayingText.length() == 0)
						    	{
						    		String appName = ActionBarHelper.getAppName(this, themeId);
						    		nowPlayingText = getString(R.string.listening_to, appName);
						    	}
		
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					    	}
					    	else
					    	{
						    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					    	}
						}
						else
						{
					    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null)
						{
					        startActivity(shareIntent);
						}
					}
					break;
				}
				default:
				{
					success = super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	private void setPlaylistMode(PlaylistMode mode, String message)
	{
		// The screen playlist is reshuffled on every switch to SHUFFLE.
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist playingPlaylist = null;
		if (audioService != null)
		{
			playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				playingPlaylist.setPlaylistMode(mode);
				if (mode == PlaylistMode.SHUFFLE)
				{
					// The service's playlist gets the same mode but is shuffled only when the
					// screen playlist is null or orders its tracks differently, e.g. not when both
					// already share the order the screen's shuffle just produced.
					if (playlist == null || !playingPlaylist.hasSameOrder(playlist))
					{
						playingPlaylist.shuffle();
					}
				}
			}
		}
		
		updateShuffleIndicator(mode);

		// The mode's enum name is stored so getShuffleMode reads it back after a restart.
		SharedPreferences playerPrefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		// Menu choices pass null and so show no toast; taps on the indicator pass a message.
		if (message != null && message.length() > 0)
		{
			showStatus(message);
		}
	}
	
	/**
	 * Unknown modes fall back to the "repeat off" icon.
	 */
	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			Resources r = getResources();
			switch (mode)
			{
				case OFF:
					v.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					v.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					v.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					v.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String message)
	{
		// Service, screen playlist, icon and stored preference all receive the same mode so they
		// stay in step.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences playerPrefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showStatus(message);
		}
	}

	private void showStatus(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One toast is reused, so quick taps replace its text instead of stacking new toasts.
			if (statusToast == null)
			{
				statusToast = Toast.makeText(Audio26909.this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean show)
	{
		// The pause button shows only when asked for and the service plays this playlist, e.g.
		// show=true while the service plays another list still shows play.
		boolean showPauseButton = show && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPauseButton? View.GONE: View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPauseButton? View.VISIBLE: View.GONE);
		}
	}

	/**
	 * Demarre la lecture de la piste selectionnee
	 */
	private void playTrack(int i)
	{
    	if (playlist != null)
    	{
			// The screen's cursor moves even when no service is connected, so the row stays
			// marked.
			playlist.setCurrentIndex(i);
    	}
		// The list adapter must be set before this runs; its item at position i is the track to
		// start.
		AudioItem track = (AudioItem)this.getListAdapter().getItem(i);
	    if (track != null &&
	    	audioService != null)
	    {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", i);
			startService(startIntent);
			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;
			
			// Before the first connection the start intent itself is used to bind; once bound the
			// seek bar is refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
		        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	private void setTotalTime(String total)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotal != null)
		{
			timeTotal.setText(total);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int type)
	{
		String label = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new java.lang.IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	
	void setCurrentTime(String current)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null)
		{
			timeCurrent.setText(current);
		}
	}
	
	final void setTrackTitle(String title)
	{
		// Kept even when the view is missing, since onSaveInstanceState stores it and the
		// receivers compare it with the "no track" text.
		statusText = title;
		if (trackTitleView == null)
		{
			// cache the title view for performance
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	final void expandPlaylist()
	{
		// Asks the manager service to rebuild the playlist from the four resource arrays.
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio26909_PlaylistManager.class);
		
		// Built empty with the fixed id and stored modes, then placed in the manager's static slot
		// for it to fill; PLAYLIST_EXPANDED brings it back to the screen.
		Playlist list = new PlaylistBuilder(this)
			.setId("Audio26909/playlist_247539_62321_26909")
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlaylistMode(this.getShuffleMode())
			.setRepeatMode(this.getRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
		
		if (list != null)
		{
			Audio26909_PlaylistManager.setCurrentPlaylist(list);
			
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26909_track_files);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26909_track_titles);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26909_track_descriptions);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26909_track_types);
			
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
			// The manager saves after expanding, so the expanded branch of the playlist receiver
			// does not save again.
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner runs until hideProgressIndicator is called, which happens on
			// PLAYLIST_EXPANDED, on an expansion error or in onStop.
			showProgressIndicator();
		}
		else
		{
        	// If building fails, the list is bound to whatever playlist the screen already holds.
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(this.getListView());
		}
	}

	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		// A missing key reads as OFF; a stored name that matches no RepeatMode makes valueOf
		// throw.
		SharedPreferences playerPrefs = this.getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", Context.MODE_PRIVATE);
		if (playerPrefs != null)
		{
			String modeKey = RepeatMode.OFF.name();
			String keyStr = playerPrefs.getString(REPEAT_MODE, modeKey);
			mode = RepeatMode.valueOf(keyStr);
		}
		
		// The playlist and service fallbacks are reached only when no preferences object is
		// returned.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	final PlaylistMode getShuffleMode()
	{
		PlaylistMode mode = null;
		SharedPreferences playerPrefs = this.getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", Context.MODE_PRIVATE);
		// Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
		if (playerPrefs != null)
		{
			String modeKey = PlaylistMode.SEQUENTIAL.name();
			String keyStr = playerPrefs.getString(PLAYLIST_MODE, modeKey);
			mode = PlaylistMode.valueOf(keyStr);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			Resources r = getResources();
			switch (mode)
			{
				case SEQUENTIAL:
					v.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					v.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					v.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Sauve la position dans la liste (premier item et combien il est decale vers le haut)
	 */
	private void saveListPosition()
	{
	    // The first visible row and its pixel offset, e.g. row 12 scrolled 30 px up gives index 12
	    // and top -30, which setSelectionFromTop restores.
	    int index = this.getListView().getFirstVisiblePosition();
	    View v = this.getListView().getChildAt(0);
	    // An empty list has no child view, so the offset falls back to 0.
	    int top = (v == null) ? 0 : v.getTop();
	    SharedPreferences playerPrefs = this.getPreferences(MODE_PRIVATE);
	    if (playerPrefs != null)
	    {
	    	SharedPreferences.Editor editor = playerPrefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putInt("listIndex", index);
	    		editor.putInt("listTop", top);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null)
                {
    	    		editor.putString("playerState", playlist.getPlayerState().name());
    	    		editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
	    		editor.commit();
	    	}
	    }
	}

	final boolean isPlayingPlaylist()
	{
		boolean playing = false;
		// False when either side is missing; otherwise true when the screen's playlist and the
		// service's are the same playlist.
		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(audioServicePlaylist);
		}
		return playing;
	}

	private boolean hasTelephony()
	{
		// Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
		// no phone.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int telephonyType = tm.getPhoneType();
			if (telephonyType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private Intent buildShareIntent()
	{
		Intent shareIntent = null;
    	String shareText = "";
		// Share text comes first from the service's current track, using its now-playing text
		// unless it is the "no track" string and adding the Uri when allowed. It falls back to the
		// screen playlist's current track, and last to the app name.
		if (audioService != null && audioService.hasTrack())
		{
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null &&
				nowPlayingText.length() > 0 &&
				!nowPlayingText.equals(this.getString(R.string.no_track)))
			{
				shareText = this.getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.isUriShown())
			{
				if (shareText.length() > 0)
				{
					shareText += " ";
				}
				shareText += current.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem current = playlist.getCurrentItem();
			shareText = buildNowPlayingText(current);
		}
		
    	if (shareText.length() == 0)
    	{
    		String appName = ActionBarHelper.getAppName(this, themeId);
    		shareText = getString(R.string.listening_to, appName);
    	}

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}
	
	private void showProgressIndicator()
	{
	    // Without the refresh item yet, the request is remembered and replayed by
	    // onCreateOptionsMenu.
	    if (refreshMenuItem != null)
	    {
	        refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	progressPending = false;
	    }
	    else
	    {
	    	// show the progress once the refresh action exists
        	progressPending = true;
	    }
	}
	
	final void hideProgressIndicator()
	{
	    if (refreshMenuItem != null)
	    {
	        refreshMenuItem.setActionView(null);
	    }
	    // Clearing the flag also stops a remembered request from being replayed later.
	    progressPending = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // Music controls are inflated from a stub; when inflation yields no view the stub is
        // hidden.
        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls != null)
        {
			music_controls.setLayoutResource(R.layout.music_controls);
			music_controls.setInflatedId(View.NO_ID);
	        View musicControlsView = music_controls.inflate();
	        if (musicControlsView == null)
	        {
	        	music_controls.setVisibility(View.GONE);
	        }
	        else
	        {
				TextView trackTitle = (TextView)musicControlsView.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					// A colour string that fails to parse leaves the title colour unchanged.
					try
					{
						int titleFontColor = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(titleFontColor);
					}
					catch (IllegalArgumentException e)
					{
					}
				}
	        }
        }

        // Views are looked up once and kept; prev, next and both indicator boxes share onClick as
        // listener.
        if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton v = (ImageButton)findViewById(R.id.prev);
        if (v != null)
        {
        	v.setOnClickListener(this);
        }
        v = (ImageButton)findViewById(R.id.next);
        if (v != null)
        {
        	v.setOnClickListener(this);
        }
        View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffle != null)
        {
        	indicatorShuffle.setOnClickListener(this);
        }
        View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeat != null)
        {
        	indicatorRepeat.setOnClickListener(this);
        }
        
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			boolean replaceActivity = false;
			ActionBarHelper.setup(actionBar, replaceActivity, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

        ListView listView = this.getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			Resources resources = getResources();
			ImageLoader.loadImage(backgroundImage, resources, R.drawable.audio26909_background_image);
		}
		// True when a track info dialog was open or its metadata was being fetched, so the
		// playlist is reloaded with no age limit.
		boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			gettingTrackInfo = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			String savedStatusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// A null saved text also resets the field, while the view is set only for a non-null
			// text.
			statusText = savedStatusText;
			if (savedStatusText != null)
			{
				setTrackTitle(savedStatusText);
			}
			progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

		playlistSyncPending = false;
        // When the manager is busy, its pending broadcast delivers the playlist; otherwise the
        // screen starts its own load or builds the list here.
        if (Audio26909_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
        	// we don't have a playlist, or activity is being freshly launched
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio26909_track_types, R.array.Audio26909_track_files);
			// Expandable playlists go through the manager; the others are built at once from the
			// resource arrays and bound.
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				
				// reload at once when restoring track info, otherwise accept a playlist up to a day old
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxAge = 0L;
				}
				else 
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				playlist = new PlaylistBuilder(this)
					.setId("Audio26909/playlist_247539_62321_26909")
					.setTracks(this, R.array.Audio26909_track_files, R.array.Audio26909_track_titles, R.array.Audio26909_track_descriptions, R.array.Audio26909_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(this.getShuffleMode())
					.setRepeatMode(this.getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				bindListAdapter(listView);
			}
        }
        else
        {
        	// we have a saved playlist
        	if (savedInstanceState == null)
        	{
        		playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio26909_track_types, R.array.Audio26909_track_files);
        		needRefreshAction = playlistIsExpandable;
        	}
        	// An expansion already running gets its spinner back.
        	if (Audio26909_PlaylistManager.isExpanding(this))
        	{
        		showProgressIndicator();
        	}
        }
        
        // by default, make sure the right volume controls are over-ridden
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		ActivityTracker.onCreate(this);
		ActivityHelper.setup(this);
		
		// Rotation recorded at creation.
		WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null)
		{
			rotationIndex = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// Row position plus offset must be a valid playlist index, else no menu items are added.
		int i = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(i))
		{
			AudioItem item = playlist.getItem(i);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				// Group id is the action code and item id the row position, which
				// onContextItemSelected reads back.
				menu.add(CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony; the notification, alarm and share entries
			// depend only on their flags.
			if (ringtoneEnabled && hasTelephony())
			{
	    		menu.add(CONTEXT_USE_AS_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
	    		menu.add(CONTEXT_USE_AS_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
	    		menu.add(CONTEXT_USE_AS_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_ABOUT:
			{
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				
		        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
		        // can read its scroll position.
		        LayoutInflater layoutInflator = LayoutInflater.from(this);
		        trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);
		        
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new PlaylistDismissFlagClickListener(this))
					.setOnCancelListener(new PlaylistDismissFlagCancelListener(this))
					.create();
				break;
			}
			// Showing this dialog starts the metadata fetch in onPrepareDialog.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				dialog = gettingTrackInfoDialog;

				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);

				gettingTrackInfoDialog.setOnCancelListener(new PlaylistCancelTaskOnCancelListener(this));
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			// The share provider starts with the intent for the track current when the menu is
			// built.
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				ShareActionProvider provider = (ShareActionProvider)share.getActionProvider();
				if (provider != null)
				{
					String shareHistoryFileName = "share_history.xml";
					provider.setShareHistoryFileName(shareHistoryFileName);
	
					Intent defaultShareIntent = buildShareIntent();
					provider.setShareIntent(defaultShareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set, and a request made earlier
		// is shown now that the item exists.
		if (needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
            	showProgressIndicator();
            }
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTicker != null) {
			progressTicker.stopBlinking();
		}
		AudioService audioService = this.audioService;
		if (trackTask != null)
		{
			trackTask.cancel(true);
			trackTask = null;
		}
		gettingTrackInfo = null;
		this.audioService = null;
		// Drops the background drawable so the screen's image is released with it.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id)
	{
		// Negative indices are skipped; the superclass is still called for every click.
		int i = playlistOffset + pos;
		if (i >= 0)
		{
			playTrack(i);
		}
		super.onListItemClick(l, v, pos, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share:
			{
				Intent defaultShareIntent = buildShareIntent();
				startActivity(defaultShareIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so bindListAdapter returns to it once the
				// expanded list is rebound.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			// The shuffle choices leave handled false, so they still pass on to ActionBarHelper
			// and the superclass after being applied.
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			// Repeat choices act only with a playlist; without one they fall through to the later
			// handlers.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		
		// Handlers are tried in order and the first true result ends the chain.
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		// Each pause stores the scroll position, which bindListAdapter and restoreListScroll read
		// back.
		saveListPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
		    	String text;

				// Filled only while the dialog is flagged as showing and its view exists; each
				// optional field shows its heading, rule line and text only when non-empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView t;
					t = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (t != null)
					{
						if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0)
						{
							t.setText(trackInfoTitle);
						}
						else
						{
							text = getString(R.string.track_has_no_title);
							t.setText(text);
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					t = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (t != null)
						{
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (t != null)
						{
							t.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					t = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (t != null)
						{
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (t != null)
						{
							t.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					t = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
						trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (t != null)
						{
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (t != null)
						{
							t.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (t != null)
						{
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (t != null)
						{
							t.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					t = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (t != null)
						{
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The stored scroll offset is applied in a posted runnable, after
								// the dialog has been laid out.
								sv.post(new PlaylistScrollRunnable(this, sv));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (t != null)
						{
							t.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				AudioItem item = gettingTrackInfo;
				if (item != null)
				{
					// Live streams are read remotely by Uri; bundled assets from an asset file
					// descriptor; other tracks by Uri through MetadataLoader. Each task is stored
					// in trackTask so onDestroy can cancel it.
					if (item.getSource().isLiveStream())
					{
						gettingTrackInfo = item;
						MetadataLoadedCallback callback = new MetadataLoadedCallback(this, item);
				    	RemoteInfoTask task = new RemoteInfoTask(callback);
				    	trackTask = task;
				    	task.execute(item.getUri());
					}
					else
					{
						gettingTrackInfo = item;
						PlaylistTrackInfoCallback callback = new PlaylistTrackInfoCallback(this, item);
						if (item.isAsset())
						{
							MetadataLoadTask task = new MetadataLoadTask(callback);
							trackTask = task;
				    		
					    	try
					    	{
					    		String trackPath = item.getUri();
				    			// A non-empty playlist folder prefixes the asset path, e.g. folder
				    			// "audio" and Uri "x.mp3" open "audio/x.mp3".
				    			String playlistFolder = playlist != null ? playlist.getFolder() : null;
				    			if (playlistFolder != null &&
				    				!"".equals(playlistFolder))
				    			{
				    				trackPath = playlistFolder + "/" + trackPath;
				    			}
								AssetFileDescriptor fd = getAssets().openFd(trackPath);
								task.execute(fd);
					    	}
					    	catch (IOException e)
					    	{
								// When the asset cannot be opened, the task is dropped and a
								// runnable is posted with the item instead.
								e.printStackTrace();
								trackTask = null;
								gettingTrackInfo = null;
								if (mainHandler != null)
								{
									mainHandler.post(new ShowPlaylistTrackInfoRunnable(this, item));
								}
					    	}
						}
						else
						{
							MetadataLoader metadataLoader = new MetadataLoader(callback);
					    	trackTask = metadataLoader;
							metadataLoader.execute(item.getUri());
						}
					}
				}
				else
				{
					// No item to fetch: an error runnable is posted instead of starting a task.
					if (mainHandler != null)
					{
						mainHandler.post(new PlaylistTrackInfoErrorRunnable(this));
					}
				}
				
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleOptionsMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleOptionsMenu != null)
		{
			SubMenu shuffleOptions = shuffleOptionsMenu.getSubMenu();
			if (shuffleOptions != null)
			{
				MenuItem selectedMenu;
				// The submenu entries are checked from the stored modes, so the menu agrees with
				// the indicators.
				selectedMenu = shuffleOptions.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL?
					R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if (selectedMenu != null)
				{
					selectedMenu.setChecked(true);
				}
			}
		}
		
		MenuItem repeatOptionsMenu = menu.findItem(R.id.repeat_mode);
		if (repeatOptionsMenu != null)
		{
			SubMenu repeatOptions = repeatOptionsMenu.getSubMenu();
			if (repeatOptions != null)
			{
				MenuItem selectedMenu;
				RepeatMode mode = getRepeatMode();
				// Defaults to the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
				}
				selectedMenu = repeatOptions.findItem(id);
				if (selectedMenu != null)
				{
					selectedMenu.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
	    super.onRestart();
		// Only expandable playlists are refreshed: a manager status of EXPANDED expands again,
		// SAVED reloads with a one day age limit, any other status does nothing.
		if (playlistIsExpandable)
		{
			ActivityTracker.onRestart();
            PlaylistStatus status = Audio26909_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
            	expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
    			long maxAge = DateUtils.DAY_IN_MILLIS;
    			loadPlaylist(maxAge);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The scroll state waits here until onResume, which applies it once.
		listState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
        // The list state is captured on every save; the track info scroll is read only while that
        // dialog shows, otherwise the previous value is not written.
        listState = this.getListView().onSaveInstanceState();
        outState.putParcelable(BUNDLE_LIST_STATE, listState);
        
		if (gettingTrackInfo != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfo);
		}

		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(BUNDLE_START_PROGRESS, progressPending);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		
		// save the status
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    ActivityTracker.onStart(this);
	    
	    ActionBarHelper.updateTheme(this.getSupportActionBar(), themeId);

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the Audio Playback service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
	    	Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and clears them, so each start registers them exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Audio26909$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Audio26909$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio26909$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Refreshes the seek bar against whatever service is connected by now.
		updateSeekBar();
	}
	
	final void updateSeekBar()
	{
		// Looked up on every call, since onStop clears the cached bar.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is disabled while no service is connected or the service plays another
			// playlist.
			if (audioService == null ||
				!isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
	            	seekBar.setMax(audioService.getDuration());
	
					// Fills the title from the service when the title view has not been cached
					// yet.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
	    			int currentTime = audioService.getPosition();
	            	// -1 means no known position or duration, shown as "0:00".
	            	if (currentTime != -1)
	            	{
		            	seekBar.setProgress(currentTime);
		    			String currentString = TimeFormatter.format(currentTime);
		    			setCurrentTime(currentString);
	            	}
	            	else
	            	{
		            	seekBar.setProgress(0);
		    			setCurrentTime("0:00");
	            	}
	            	int totalTime = audioService.getDuration();
	            	if (totalTime != -1)
	            	{
		    			String totalString = TimeFormatter.format(totalTime);
		    			setTotalTime(totalString);
	            	}
	            	else
	            	{
		    			setTotalTime("0:00");
	            	}
					if (audioService.isPlaying())
					{
		            	// refresh the position in 1 second; not done while paused
				    	seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new seek listener is attached on each call.
				seekBar.setOnSeekBarChangeListener(new PlaylistProgressSeekListener(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
		
    	// save the contents of the playlist
		if (playlistIsExpandable)
		{
			// The playlist is saved unless the manager is already saving or expanding.
			if (!Audio26909_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
    	// Any running cache pass is cancelled so it does not outlive the screen's connections.
    	if (cacheRefreshTask != null)
    	{
    		cacheRefreshTask.cancel(true);
    		cacheRefreshTask = null;
    	}
    	
        // unbind so that we don't keep the Service around
        if (serviceBound)
        {
			// Bind flags are cleared with the unbind so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
        }

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
        
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so later calls look them up again.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();

		ActivityTracker.onStop(this);
	}

	final void savePlaylist()
	{
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.action.SAVE", null, this, Audio26909_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// The manager takes the playlist from its static slot, so it must be set before the SAVE
		// intent is sent.
		Audio26909_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void bindListAdapter(ListView listView)
	{
		if (listView != null)
		{
	        // The adapter is created once; later calls only hand the current playlist to it.
	        if (this.getListAdapter() == null)
	        {
	        	PlaylistAdapter arrayAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio26909);
	    		setListAdapter(arrayAdapter);
	        }
	        else
	        {
	        	PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
	        	if (adapter != null)
	        	{
	        		adapter.setPlaylist(playlist);
	        	}
	        }
	        
			SharedPreferences playerPrefs = this.getPreferences(MODE_PRIVATE);
			if (playerPrefs != null)
			{
			    // Scroll returns to the row and offset saved by saveListPosition, or to the top
			    // when none are stored.
			    int listIndex = playerPrefs.getInt("listIndex", 0);
			    int listTop = playerPrefs.getInt("listTop", 0);
			    ListView listView2 = this.getListView();
			    listView2.setSelectionFromTop(listIndex, listTop);
			}
		
			// A pending sync plays track 0 when the service asks for autoplay, or when it is
			// paused on another playlist. The flag is cleared only when both playlist and service
			// exist, so it waits for both.
			if (playlistSyncPending)
			{
		        if (playlist != null && audioService != null)
		        {
		        	boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		        	if (audioService.shouldAutoPlay() ||
		        		(audioService.isStopped() && !playingPlaylist))
			        {
		        		playTrack(0);
			        }
		        	playlistSyncPending = false;
		        }
			}
		}
	}
		
	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}
}
