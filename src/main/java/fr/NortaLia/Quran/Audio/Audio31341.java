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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

/**
 * List screen for one fixed playlist. It drives AudioService through start intents, and it keeps
 * the shuffle and repeat modes in shared preferences, which take priority over the playlist's own
 * state.
 */
public class Audio31341 extends SherlockListActivity implements View.OnClickListener {

	// Preference keys
	private static final String PREFS_NAME = "fr.NortaLia.Quran.Audio.AudioActivity";
	/**
	 * Shuffle and repeat modes go in the PREFS_NAME file. Scroll position and player state go in
	 * the activity's own getPreferences file, which is a separate store.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * savePlaylistState writes these two keys and refreshList reads them back to restore the
	 * scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";
	
	// Dialog constants
	private static final int ABOUT_DIALOG = 0;
	/**
	 * These ids are passed to showDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog refills it every time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	
	// Context menu group constants
	private static final int SET_RINGTONE = 1;
	/**
	 * The group id picks the action and the item id carries the list row. Groups 11 to 19 are
	 * handled as bare numbers in onContextItemSelected.
	 */
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	
	// Path of the playlist for this activity
	private static final String PLAYLIST_PATH = "Audio31341/playlist_247539_62321_31341";
	// Filename for local copy of playlist
	private static final String PLAYLIST_FILENAME = "Audio31341_playlist.json";
	
	private static boolean continuousPlay = true;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	// Flag to track whether or not to display Refresh button in the options
	// menu
	private boolean needRefreshAction;
	
	// Flag used to determine whether to spawn playlist download/expansion thread
	private boolean playlistExpandable;
	
	// Playlist used for holding remote track metadata
	Playlist playlist;
	PlaylistLoadTask pendingTask;
	
	boolean pendingSelectionRestore;
	
	// Offset added to list positions to get playlist indices
	private int listOffset;
	
	// Displaying alarm sound context menu item
	private boolean alarmSoundEnabled = true;
	// Displaying notification sound context menu item
	private boolean notificationSoundEnabled = true;
	// Displaying share context menu item
	private boolean shareEnabled = true;
	// Displaying share menu item in options menu
	private boolean shareMenuEnabled = true;
	// Displaying ringtone context menu item
	private boolean ringtoneEnabled = true;
	
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	
	/**
	 * -1 means not yet resolved; onCreate fills it only while it is still -1.
	 */
	int themeMode = -1;
	
	private PlayerType streamType = PlayerType.STREAM;
	
	// A toast used to provide feedback to the user
	private Toast toast = null;
	
	// An object to hold the state when a configuration change occurs
	private Parcelable listState;
	
	// Flags used in managing the life cycle of the service
	boolean serviceConnected = false;
	/**
	 * Set before bindService so that onStart does not bind a second time. onStop clears it
	 * together with serviceConnected.
	 */
	private boolean bindRequested = false;

	boolean cacheServiceBound;
	
	boolean blinkVisible = false;

	// A handler used for posting runnables
	private final Handler mainHandler = new Handler();

	// Seek controls
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Animation progress objects
	ProgressTicker progressAnimator = new ProgressTicker(new BlinkRunnableAlt(this));
	
	private TrackLoadTask cacheRefreshTask;
	
	// Track Info objects
	private View trackInfoView;
	
	private TextView trackTitleView;
	String statusText;
	AudioService audioService;
	AudioCacheService audioCacheService;

	// Views used for managing the seekbar
	TextView timeCurrentView;
	private TextView timeTotalView;

	// A menu option item
	private MenuItem refreshMenuItem;

	// Used when saving and restoring track info
	AudioItem pendingTrackInfoItem;
	private boolean progressPending;
	boolean showingTrackInfo;
	private boolean configRetained;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private ImageView backgroundImageView;
	
	private Audio31341$AudioServiceReceiver audioServiceReceiver;
	private Audio31341$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio31341$SetRingtoneReceiver setRingtoneReceiver;
	
	TrackInfoTask trackInfoTask;
	
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnectionAlt(this);
	
	private ServiceConnection cacheServiceConnection = new CacheServiceConnectionAlt(this);
	
	/**
	 * A runnable used to update the seek bar progress in indicated intervals.
	 */
	Runnable seekUpdater = new SeekUpdateRunnable(this);
	
	/**
	 * Builds the text for one item. Title T, album A, artist B and year Y give "T (A, B, Y)", and
	 * a year alone gives "T (Y)". When isUriShown() is true, getUri() is appended after a space. With an empty
	 * title the label is getUri(), or "" if that is empty too. A null item puts "" inside the
	 * listening_to text.
	 */
	private String formatTrackLabel(final AudioItem audioItem) {
		String label = "";
		if (audioItem != null) {
			label = audioItem.getTitle();
			if (label != null && label.length() > 0) {
				final String album = audioItem.getAlbum();
				final String artist = audioItem.getArtist();
				final String year = audioItem.getYear();
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					label += " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", ";
							label += artist;
						}
						
						if (hasYear) {
							label += ", ";
							label += year;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += ", ";
							label += year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				}
				
				final boolean hasText = audioItem.isUriShown();
				if (hasText) {
					if (label.length() > 0) {
						label += " ";
					}
					label += audioItem.getUri();
				}
			} else {
				label = audioItem.getUri();
				if (label != null && label.length() > 0) {
					label = audioItem.getUri();
				} else {
					label = "";
				}
			}
		}
		return getString(R.string.listening_to, label);
	}
	
	/**
	 * Checks run in this order: storage mounted, playlist present, index accepted by isValidIndex(), getSource().isLiveStream()
	 * false, then telephony (ringtone type only). Each failure shows a long toast and starts
	 * nothing.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						final String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						// Without telephony only notification and alarm sounds can be set.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent svcIntent = new Intent(this, SetRingtoneService.class);
							svcIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", audioItem);
							svcIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							svcIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(svcIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * maxAgeInterval is in milliseconds. onCreate passes 0 when track info has to be restored, and
	 * 86,400,000 (24 × 60 × 60 × 1000, one day) otherwise.
	 */
	private void loadPlaylist(final long maxAgeInterval) {
		// Load playlist from local file (fast operation)
		final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.action.LOAD",
				null, Audio31341.this, Audio31341_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInterval);
		startService(intent);
	}
	
	/**
	 * The first call creates the adapter; later calls only give it the new playlist. The saved
	 * scroll position is restored on every call.
	 */
	void refreshList(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Audio31341.this, playlist,
						R.layout.audio_list_row_audio31341));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			// Restore last track position/offset
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int lastIndex = prefs.getInt(LIST_INDEX, 0);
				final int topOffset = prefs.getInt(LIST_TOP, 0);
				getListView().setSelectionFromTop(lastIndex, topOffset);
			}
			
			// The flag stays set until audioService is available, so a refresh that comes before
			// binding leaves the restore for a later call.
			if (pendingSelectionRestore) {
				if (playlist != null) {
					if (audioService != null) {
						final boolean playlistEquality = playlist.isSamePlaylist(audioService.getPlaylist());
						// Start playing immediately if configured to
						// do so upon refresh
						if (audioService.shouldAutoPlay()
								|| (audioService.isStopped() && !playlistEquality)) {
							// Playback starts at track 0, not at the restored scroll position.
							playTrack(0);
						}
						pendingSelectionRestore = false;
					}
				}
			}
		}
	}
	
	/**
	 * Updates the shuffle mode indicator on the main screen.
	 * Does not affect actual playback.
	 * 
	 * @param shuffleMode the new shuffle mode
	 */
	void updateShuffleIndicator(final PlaylistMode shuffleMode) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Sets shuffle mode for both local playlist and the service's playlist.
	 * 
	 * @param shuffleMode the new shuffle mode
	 * @param statusMsg status message to be briefly displayed
	 */
	private void setShuffleMode(final PlaylistMode shuffleMode, final String statusMsg) {
		// The local and service copies are updated separately. The mode is then persisted, and
		// getShuffleMode reads it from preferences rather than from either playlist.
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				// Randomize list in local copy of playlist
				playlist.shuffle();
			}
		}
		
		Playlist playlistInstance = null;
		if (audioService != null) {
			playlistInstance = audioService.getPlaylist();
		}
		
		if (playlistInstance != null) {
			playlistInstance.setPlaylistMode(shuffleMode);
			
			// Randomize list in the service's instance of playlist
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				// The service copy gets its own shuffle() call when there is no local playlist or
				// hasSameOrder(playlist) is false.
				if (playlist == null || !playlistInstance.hasSameOrder(playlist)) {
					playlistInstance.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit() writes synchronously, so a getShuffleMode call right after this sees
				// the new value.
				editor.commit();
			}
		}
		
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}
	
	/**
	 * Updates the repeat mode indicator.
	 * Does not affect actual playback.
	 * 
	 * @param repeatMode the new repeat mode
	 */
	void updateRepeatIndicator(final RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets repeat mode for both local playlist and service.
	 * 
	 * @param repeatMode the new repeat mode
	 * @param statusMsg a status message to be briefly displayed
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String statusMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}
	
	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queuing separate
	 * toasts.
	 */
	private void showToast(final String message) {
		final int duration = Toast.LENGTH_SHORT;
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", duration);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Updates the visibility of the Play and Pause
	 * buttons. The convention is that only one is
	 * visible at any given time.
	 *
	 * @param isPlaying a flag indicating whether or not playPlaylist should be set
	 */
	void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause shows only when isPlaying is true and the service holds this activity's playlist.
		// In every other case Play shows.
		final boolean playPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the given track has a cached copy on the device.
	 * 
	 * @param uri the track's location
	 * @return true if the cached file exists, false otherwise
	 */
	final boolean isTrackCached(final String uri) {
		// Returns false when the cache service is null or the uri is empty. Otherwise it is true
		// only if the file at getPath(uri) exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/** The screen's option flag, handed to the playback service on connect. */
	static boolean isContinuousPlay() {
		return continuousPlay;
	}

	static boolean getContinuousPlay() {
		return continuousPlay;
	}

	/** On connect to a paused service, the time label blinks as it does after a pause. */
	static void updatePausedState(final Audio31341 activity) {
		if (activity.progressAnimator != null && activity.timeCurrentView != null) {
			activity.progressAnimator.startBlinking();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	static void restoreSelection(final Audio31341 activity) {
		activity.refreshList(activity.getListView());
	}

	/** Puts the list back at the first row and offset that savePlaylistState stored. */
	static void restoreScrollPosition(final Audio31341 activity) {
		final SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
		activity.getListView().setSelectionFromTop(prefs.getInt(LIST_INDEX, 0), prefs.getInt(LIST_TOP, 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void finishServiceConnect(final Audio31341 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());
		if (activity.cacheRefreshTask != null) {
			activity.cacheRefreshTask.cancel(true);
		}
		activity.cacheRefreshTask = new TrackLoadTask();
		activity.cacheRefreshTask.owner = activity;
		activity.cacheRefreshTask.execute();
	}

	static void handleCacheDisconnect(final Audio31341 activity) {
		activity.audioCacheService = null;
	}

	static void clearTrackInfoItem(final Audio31341 activity) {
		activity.pendingTrackInfoItem = null;
	}

	static void clearTrackInfoTask(final Audio31341 activity) {
		activity.trackInfoTask = null;
	}

	static void resetTrackInfoScroll(final Audio31341 activity) {
		activity.trackInfoScrollY = 0;
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Update playlist
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio31341.this, audioService.getClass());
					// With no playlist the service starts at track 0. Player type 0 matches the
					// value onStart binds with.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", trackIndex);
					final int playerType = 0;
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", playerType);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio31341.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, Audio31341.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist is true only when audioService is non-null, so the service
				// calls below never see null. Otherwise Prev and Next only move the local
				// selection and redraw the list.
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(),
							null, Audio31341.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null, Audio31341.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// switches back to SEQUENTIAL.
				final PlaylistMode playlistMode = getShuffleMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Selects the index locally, then gives the playlist to the service and starts playback there.
	 * A null adapter item or a null service leaves only the local selection changed.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		final AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			final Intent svcIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			svcIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", trackIndex);
			startService(svcIntent);

			// Cleared so the next updateSeekBar looks the view up again and resets its text.
			trackTitleView = null;

			// Binds only while not connected; once connected, the seek bar is refreshed directly
			// instead.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(svcIntent,
						audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// No need to bind here -- the Play/Pause status should
				// be refreshed
				updateSeekBar();
			}
		}
	}

	/**
	 * Replaces the audio service playlist with a new local playlist,
	 * keeping the current track selected where possible.
	 * Only used when a playlist is loaded or refreshed.
	 * 
	 * @param newPlaylist the new playlist
	 */
	void applyPlaylist(final Playlist newPlaylist) {
		// Does nothing unless both the service and newPlaylist exist. If getPlaylist() is null, newPlaylist
		// is handed over as is.
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();
				// If currentPlaylist.isIdentical(playlist) and currentPlaylist.isSamePlaylist(newPlaylist) are both
				// false, the method returns and the service is left untouched.
				if (!currentPlaylist.isIdentical(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					// -1 means no selection. The playing item is searched for in newPlaylist first
					// by indexOf(item), then by its getUri() value; if both miss, the index stays -1.
					if (trackIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Look up the playing track in the new playlist
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// The selection is applied only for an index that isValidIndex() accepts, and the -1 from
					// a failed lookup goes through the same check.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The state returned by getState() is copied onto newPlaylist before newPlaylist replaces
				// the old playlist in the service.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Helper method to convert a type to a human-readable name
	 * 
	 * @param ringtoneType a type
	 * @return the name
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			// setRingtone only ever passes the three RingtoneManager types handled above.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Sets the total time text. In effect, this is used to represent
	 * the duration of the current song.
	 * 
	 * @param totalTimeText string showing the total time
	 */
	private void setTotalTime(final String totalTimeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(totalTimeText);
		}
	}

	/**
	 * Sets the current time text.
	 * 
	 * @param currentTimeText string showing the current time
	 */
	void setCurrentTime(final String currentTimeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTimeText);
		}
	}

	/**
	 * Sets the current text
	 * 
	 * @param text text to be shown as current metadata
	 */
	final void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Initiate the thread for playlist expander service.
	 */
	final void expandPlaylist() {
		// Builds the playlist from PLAYLIST_PATH and the saved modes, then sends EXPAND with the
		// resource array ids. SAVE_AFTER_EXPANDING also asks for the JSON copy to be written.
		final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio31341_PlaylistManager.class);
		final PlaylistBuilder playlistExpander = new PlaylistBuilder(this);
		final Playlist tempPlaylist = playlistExpander
			.setId(PLAYLIST_PATH)
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();

		if (tempPlaylist != null) {
			// This static call comes before startService, so it completes before the EXPAND
			// request is sent.
			Audio31341_PlaylistManager.setCurrentPlaylist(tempPlaylist);

			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio31341_track_files);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio31341_track_titles);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio31341_track_descriptions);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio31341_track_types);

			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
			showProgressIndicator();
		} else {
			// On failure the list is still refreshed from whatever playlist the activity already
			// holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Sends a task to playlist manager service to save
	 * playlist to a file in JSON format.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.action.SAVE",
				null, this, Audio31341_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// This static call comes before startService, so the SAVE request follows it.
		Audio31341_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns an adjusted setting for repeat mode from current preferences.
	 * 
	 * @return the repeat mode setting
	 */
	final RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, and an unknown stored name makes valueOf throw
		// IllegalArgumentException. The playlist and the service are consulted only when prefs is
		// null.
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final String modeName = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Returns an adjusted setting for shuffle mode from current preferences.
	 * 
	 * @return the shuffle mode setting
	 */
	final PlaylistMode getShuffleMode() {
		// The stored name defaults to SEQUENTIAL, and an unknown stored name makes valueOf throw
		// IllegalArgumentException. The playlist and the service are consulted only when prefs is
		// null.
		PlaylistMode shuffleMode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final String modeName = prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Helper method used to store playlist data such as player state (play/pause)
	 * and the current track info.
	 */
	private void savePlaylistState() {
		// Save current track position/offset
		final int lastIndex = getListView().getFirstVisiblePosition();
		final View firstVisibleView = getListView().getChildAt(0);
		// This is the top edge of the first visible row, negative when the row is partly scrolled
		// off, and 0 for an empty list. For example, row 12 scrolled up by 30 px stores LIST_INDEX
		// 12 and LIST_TOP -30.
		final int topOffset = firstVisibleView == null ? 0 : firstVisibleView.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, lastIndex);
				editor.putInt(LIST_TOP, topOffset);
				if (playlist != null) {
					// Player state and current track are written only when a playlist exists;
					// otherwise the earlier values stay.
					final PlayerState state = playlist.getPlayerState();
					editor.putString(PLAYER_STATE, state.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * A helper method to check if the current playlist is loaded in playback service.
	 * 
	 * @return true if active playlist is this one, false otherwise
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		if (audioService != null && playlist != null) {
			isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlayingPlaylist;
	}
	
	/**
	 * A helper method used to determine whether or not the device has
	 * telephony capabilities.
	 * 
	 * @return true if device has telephony, false otherwise
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Helper method used to create intent to support sharing
	 * of current playback info.
	 * 
	 * @return an intent suitable for sharing
	 */
	private Intent createShareIntent() {
		// Text priority: the service's now-playing text while hasTrack() is true, then the selected
		// item's label, then a listening_to line built from ActionBarHelper.getAppName. The no_track
		// placeholder is never shared as a title.
		String message = "";
		
		if (audioService != null && audioService.hasTrack()) {
			final String trackTitle = audioService.getNowPlayingText();
			// Show brief metadata
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, trackTitle);
			}
			
			// Show extended metadata
			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				final boolean hasText = audioItem.isUriShown();
				if (hasText) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Show brief metadata for item selected
			message = formatTrackLabel(playlist.getCurrentItem());
		}

		if (message.length() == 0) {
			message = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeMode));
		}
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		
		return intent;
	}
	
	/**
	 * Helper method used to show an indeterminate progress
	 * indicator, such as while the playlist is expanding.
	 */
	private void showProgressIndicator() {
		// If the refresh item does not exist yet, progressPending records the request and
		// onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Helper method used to hide an indeterminate progress
	 * indicator, such as while the playlist is expanding.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
	        refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Initializes the seek bar and time displays, and schedules an update to
	 * the seek bar so long as playback continues. If an audio service is not in
	 * an appropriate state for these elements to be updated, then the seek bar
	 * will be disabled.
	 */
	final void updateSeekBar() {
		// The seek bar is looked up on every call because onStop sets this field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		// The controls are enabled only while the service holds this activity's playlist.
		if (audioService != null && isPlayingPlaylist()) {
			// Initialize the seek bar
			seekBar.setEnabled(true);

			final boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				// A value of -1 from getDuration() or getPosition() is shown as "0:00".
				final int totalDuration = audioService.getDuration();
				seekBar.setMax(totalDuration);
				
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				final int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					setTotalTime(TimeFormatter.format(totalTime));
				} else {
					setTotalTime("0:00");
				}

				final boolean isPlayingAudio = audioService.isPlaying();
				// seekUpdater is posted one second ahead, and only while isPlaying() is true.
				if (isPlayingAudio) {
					// Update the seek bar in a second
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// set listener for seekBar change
			seekBar.setOnSeekBarChangeListener(new Audio31341SeekBarListener(this));
			
			final boolean isPlayingAudio = audioService.isPlaying();
			updatePlayPauseButtons(isPlayingAudio);
		} else {
			seekBar.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		// Item ids are the list rows set in onCreateContextMenu; an id of -1 goes to super
		// unhandled.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// With listOffset 0, list row 5 maps to playlist index 5.
		final int adjustedIndex = listOffset + position;
		
		switch (item.getGroupId()) {
		case SET_RINGTONE:
			if (ringtoneEnabled) {
				setRingtone(adjustedIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND:
			if (notificationSoundEnabled) {
				setRingtone(adjustedIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_SOUND:
			if (alarmSoundEnabled) {
				setRingtone(adjustedIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		case SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adjustedIndex);
					if (audioItem != null) {
						String message = formatTrackLabel(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeMode));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case TRACK_INFO:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(adjustedIndex);
				if (audioItem != null) {
					audioItem.getSource().isLiveStream();
					// The fetch itself starts in onPrepareDialog for PROGRESS_DIALOG, which reads
					// pendingTrackInfoItem.
					pendingTrackInfoItem = audioItem;
					showDialog(PROGRESS_DIALOG);
				}
			}
			break;
		case 11:
			// Download the track and play it when done
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(adjustedIndex);
				// Downloads need isDownloadable() true and getSource().isLiveStream() false. Without a bound cache service the
				// request goes by intent, with AUTOPLAY true here and false in group 12.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.getUri(), false, true);
					} else {
						final Intent intent = new Intent(
								"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			// Download the track without playing it
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(adjustedIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.getUri(), false, false);
					} else {
						final Intent intent = new Intent(
								"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Group 13 needs a bound cache service and has no intent fallback.
			if (playlist != null && audioCacheService != null) {
				final AudioItem audioItem = playlist.getItem(adjustedIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
		// Groups 14 and 15 both start the selected track.
		case 14:
			playTrack(adjustedIndex);
			break;
		case 15:
			playTrack(adjustedIndex);
			break;
		case 16:
			// Pause the selected track if it is the current one
			if (audioService != null && playlist != null) {
				final boolean playlistEquality = playlist.isSamePlaylist(audioService.getPlaylist());
				// Pause and stop apply only when the service holds this playlist and
				// isCurrentIndex(adjustedIndex) is true; other rows are ignored.
				if (playlistEquality && playlist.isCurrentIndex(adjustedIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					final Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio31341.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			// Stop the selected track if it is the current one
			if (audioService != null && playlist != null) {
				final boolean playlistEquality = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playlistEquality && playlist.isCurrentIndex(adjustedIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					final Intent intent = new Intent(audioService.getStopAction(),
							null, Audio31341.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			// Reset the selected track's position
			if (audioService != null && playlist != null) {
				boolean changed;
				final boolean playlistEquality = playlist.isSamePlaylist(audioService.getPlaylist());
				// The service position is reset only in that same case. The cache reset to 0 runs
				// whenever the cache service is bound, and the list redraws only if one of the two
				// ran.
				if (playlistEquality && playlist.isCurrentIndex(adjustedIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(adjustedIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getItemUri(adjustedIndex), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the cached copy of the track
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(adjustedIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.getUri());
					} else {
						final Intent intent = new Intent(
								"fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its guard skipped the action.
		return true;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			musicControls.setInflatedId(-1);
			final View inflatedControls = musicControls.inflate();
			if (inflatedControls == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				// Set text color for inflated controls
				final TextView trackTitleView = (TextView) inflatedControls.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// An IllegalArgumentException here is swallowed and the default text color
						// stays.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Resolved once per instance.
		if (themeMode == -1) {
			themeMode = ActionBarHelper.getThemeId(this);
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar,
					themeMode);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.audio31341_background_image);
		}

		// Restoring a track info dialog or a pending info fetch forces a fresh load with max age 0
		// instead of accepting a day-old copy.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				restoringTrackInfo = true;
			}
			
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared on every create; refreshList acts on it only once it is set again.
		pendingSelectionRestore = false;

		// When this check fails, the playlist is set up here. It is requested from the manager if
		// expandable, and otherwise built synchronously from the resource arrays.
		if (!Audio31341_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine how to load playlist for the first time.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio31341_track_types,
						R.array.Audio31341_track_files);
			
			if (playlistExpandable) {
				// Set flag to show indeterminate progress in options menu
				needRefreshAction = true;
				// Reload right away when restoring track info, otherwise accept a day-old copy
				final long maxAge = restoringTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId(PLAYLIST_PATH)
						.setTracks(this,
							R.array.Audio31341_track_files,
							R.array.Audio31341_track_titles,
							R.array.Audio31341_track_descriptions,
							R.array.Audio31341_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				// Update list view
				refreshList(listView);
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation they come from the saved
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio31341_track_types,
						R.array.Audio31341_track_files);
			}
			
			// The spinner is shown again when Audio31341_PlaylistManager.isExpanding(this) is true.
			if (Audio31341_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);

		ActivityHelper.setup(this);
		
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu,
			final View view, final ContextMenu.ContextMenuInfo contentMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contentMenuInfo);
		
		// info.position is the raw list row. It becomes the item id, and listOffset is added only
		// for the playlist lookup.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contentMenuInfo;
		final int adjustedIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(adjustedIndex)) {
			final AudioItem audioItem = playlist.getItem(adjustedIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the item exists; the other entries need only an
				// index that isValidIndex() accepts.
				contextMenu.add(TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled) {
				// The ringtone entry is hidden without telephony, matching the check in
				// setRingtone.
				if (hasTelephony()) {
					contextMenu.add(SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationSoundEnabled) {
				contextMenu.add(SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled) {
				contextMenu.add(SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				contextMenu.add(SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		
		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Audio31341TrackInfoOkListener(this))
				.setOnCancelListener(new Audio31341TrackInfoCancelListener(this))
				.create();
			break;
		case PROGRESS_DIALOG: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio31341ProgressCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareMenuProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareMenuProvider != null) {
					// Share with history filename
					shareMenuProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once here, so its text reflects playback at the
					// time the menu was created.
					shareMenuProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Find the refresh item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A request deferred by showProgressIndicator is replayed now that refreshMenuItem
			// exists.
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			// Without the refresh item, refreshMenuItem stays null and progress requests are only
			// recorded.
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressAnimator != null) {
			progressAnimator.stopBlinking();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		
		if (backgroundImageView != null) {
			// Both drawables are dropped so the background image is not held past destroy.
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		final int adjustedPosition = listOffset + position;
		// Negative adjusted positions are ignored.
		if (adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Scroll state is saved first so refreshList can restore it once the expanded playlist
			// arrives.
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so they also reach ActionBarHelper.handleMenuItem and super.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// Saved on every pause, so the scroll position survives the process being killed.
		savePlaylistState();
		// onRetainNonConfigurationInstance sets this again when the pause is a configuration
		// change.
		configRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// Each optional field shows its heading, rule line and text only when non-empty;
			// otherwise all three are GONE.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
					View artistAfterLineTextView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
						if (artistAfterLineTextView != null) artistAfterLineTextView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
						if (artistAfterLineTextView != null) artistAfterLineTextView.setVisibility(View.GONE);
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
					View albumAfterLineTextView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingTextView != null) albumHeadingTextView.setVisibility(View.VISIBLE);
						if (albumAfterLineTextView != null) albumAfterLineTextView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingTextView != null) albumHeadingTextView.setVisibility(View.GONE);
						if (albumAfterLineTextView != null) albumAfterLineTextView.setVisibility(View.GONE);
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
					View yearAfterLineTextView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingTextView != null) yearHeadingTextView.setVisibility(View.VISIBLE);
						if (yearAfterLineTextView != null) yearAfterLineTextView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingTextView != null) yearHeadingTextView.setVisibility(View.GONE);
						if (yearAfterLineTextView != null) yearAfterLineTextView.setVisibility(View.GONE);
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View tagHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View tagAfterLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView tagTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (tagHeadingTextView != null) tagHeadingTextView.setVisibility(View.VISIBLE);
						if (tagAfterLineTextView != null) tagAfterLineTextView.setVisibility(View.VISIBLE);
						if (tagTextView != null) {
							tagTextView.setText(trackInfoShoutcast);
							tagTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tagHeadingTextView != null) tagHeadingTextView.setVisibility(View.GONE);
						if (tagAfterLineTextView != null) tagAfterLineTextView.setVisibility(View.GONE);
						if (tagTextView != null) {
							tagTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionAfterLineTextView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingTextView != null) descriptionHeadingTextView.setVisibility(View.VISIBLE);
						if (descriptionAfterLineTextView != null) descriptionAfterLineTextView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the scroll position once the view is laid out
								scrollView.post(new Audio31341ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeadingTextView != null) descriptionHeadingTextView.setVisibility(View.GONE);
						if (descriptionAfterLineTextView != null) descriptionAfterLineTextView.setVisibility(View.GONE);
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// Use task to connect to and fetch metadata
			final AudioItem audioItem = pendingTrackInfoItem;
			// This runs on every show of PROGRESS_DIALOG, so each show starts a new fetch and
			// replaces trackInfoTask.
			if (audioItem != null) {
				// Determine local or remote source before starting task
				final boolean isRemote = audioItem.getSource().isLiveStream();
				if (isRemote) {
					pendingTrackInfoItem = audioItem;
					final MetadataDialogListenerAlt listener = new MetadataDialogListenerAlt(this, audioItem);
					final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] {audioItem.getUri()});
				} else {
					pendingTrackInfoItem = audioItem;
					final LocalTrackInfoListener listener = new LocalTrackInfoListener(this, audioItem);
					final boolean localAssetFile = audioItem.isAsset();
					if (localAssetFile) {
						final MetadataLoadTask localInfoTask = new MetadataLoadTask(listener);
						trackInfoTask = localInfoTask;
						try {
							String trackFilename = audioItem.getUri();
							final String folderName = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the folder: folder "f" with track
							// "a.mp3" opens "f/a.mp3". A null or empty folder uses the name alone.
							if (folderName != null && !"".equals(folderName)) {
								trackFilename = folderName + "/" + trackFilename;
							}
							localInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(trackFilename)});
						} catch (IOException e) {
							// On IOException the task and pending item are cleared, and the error
							// runnable is posted instead of running inside dialog preparation.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new IoErrorRunnable(this, audioItem));
							}
						}
					} else {
						final MetadataLoader metadataLoader = new MetadataLoader(listener);
						trackInfoTask = metadataLoader;
						metadataLoader.execute(new String[] {audioItem.getUri()});
					}
				}
			} else {
				// Posted so it runs after onPrepareDialog returns.
				if (mainHandler != null) {
					mainHandler.post(new NoTrackRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenu != null) {
			final SubMenu subMenu = shuffleSubmenu.getSubMenu();
			if (subMenu != null) {
				final PlaylistMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int shuffleModeId = -1;
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					shuffleModeId = R.id.shuffle_mode_off;
				} else {
					shuffleModeId = R.id.shuffle_mode_on;
				}
				final MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenu != null) {
			final SubMenu subMenu = repeatSubmenu.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = -1;
				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists reattach. EXPANDED runs expansion again, and SAVED reloads
		// with the one-day limit.
		if (playlistExpandable) {
			// Reattach to Playlist Manager
			ActivityTracker.onRestart();
			final PlaylistStatus status = Audio31341_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}	
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restore the state of the list view before the activity was
		// destroyed
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore the state of the list view before the activity was destroyed
		if (listState != null) {
			// Applied once and then cleared, so later resumes keep the current scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the current state of the list view before the activity is killed
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingTrackInfoItem != null) {
			// Saved only while a fetch is pending; onCreate reads it back to force a fresh load.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);	
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);	
		if (showingTrackInfo) {
			// The scroll offset is saved only while the dialog shows; otherwise the key is absent
			// and onCreate reads 0.
			if (trackInfoView != null) {
				final View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
				if (scrollContainer != null) {
					trackInfoScrollY = scrollContainer.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
		
		ActionBarHelper.updateTheme(getSupportActionBar(),
				themeMode);
		
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start. A bind begun here or in playTrack blocks another until
		// onStop clears the flags.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver registers only while its field is null, and onStop unregisters and clears
		// it, so one registration exists per start/stop cycle.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio31341$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio31341$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register a broadcast receiver for playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio31341$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls right away; while the service is not yet bound, the seek bar is
		// disabled.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless Audio31341_PlaylistManager.isSavingOrExpanding(this) is true.
		if (playlistExpandable) {
			final boolean savingOrExpanding = Audio31341_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding) {
				// Save running playlist
				savePlaylist();
			}
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds only when connected. Both flags are reset so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped; updateSeekBar and setTrackTitle look them up again.
		trackTitleView = null;
		
		seekBar = null;

		// This also clears progressPending. If expansion resumes, the expandPlaylist call in
		// onRestart shows the spinner again.
		hideProgressIndicator();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
