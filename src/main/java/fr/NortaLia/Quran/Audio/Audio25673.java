/*
 * Shows one fixed playlist, built from resource arrays, and controls its playback through a bound
 * playback service and a download cache service. When the tracks can be expanded, the playlist
 * manager service loads, expands and saves the list. Its results come back as broadcasts to
 * receivers that onStart registers and onStop removes. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the screen's playlist and the service's copy. Most controls
 * check isPlayingPlaylist, so the seek bar, buttons and broadcasts only act while the service
 * holds this screen's playlist.
 */
package fr.NortaLia.Quran.Audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Audio25673 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Stays -1 until onCreate reads the theme id from ActionBarHelper; it is then passed to every
	 * theme and app-name lookup.
	 */
	int themeIndex = -1;
	/**
	 * The file that the playlist manager loads from, saves to and expands into.
	 */
	private static final String PLAYLIST_FILE = "Audio25673_playlist.json";
	private static final String PLAYLIST_ID = "Audio25673/playlist_247539_62321_25673";
	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_FETCHING = 3;
	/**
	 * Gates the filling of the track info dialog in onPrepareDialog; it is kept across recreation
	 * under ShowingTrackInfo.
	 */
	boolean showingTrackInfo;
	/**
	 * The vertical scroll of the track info text. It is saved only while that dialog shows and is
	 * restored from the bundle in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Track info texts shown by onPrepareDialog; a null or empty value hides its heading, divider
	 * and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The task fetching info for pendingTrack. onPrepareDialog chooses it by track kind and
	 * onDestroy cancels it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * The cache-state pass started on each service connect. The old pass is cancelled first, and
	 * onStop cancels the last one.
	 */
	private CacheRefreshTask3 cacheRefreshTask;
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. It is saved under GettingTrackInfo, and a restored
	 * value makes onCreate load the playlist with max age 0.
	 */
	AudioItem pendingTrack;
	/**
	 * The screen's own list. It can be a different object from audioService.getPlaylist();
	 * isSamePlaylist decides whether the two match.
	 */
	Playlist playlist;
	private Audio25673$PlaylistManagerReceiver playlistReceiver;
	private boolean retainingInstance;
	/**
	 * List view state from the saved bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Keeps the refresh menu item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh menu item, or null before the menu exists or when the refresh action has been
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made while refreshItem was null; onCreateOptionsMenu applies it
	 * once the item exists.
	 */
	private boolean refreshPending;
	/**
	 * Asks refreshListAdapter to run its auto-play check once; onCreate clears it.
	 */
	boolean needsPlaylistSync;
	/**
	 * True when the playlist manager can expand the track arrays. It decides between loading
	 * through the manager and building the list directly.
	 */
	private boolean playlistExpandable;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle. The service receiver compares it with no_track, and
	 * it is saved across recreation as StatusText.
	 */
	String statusText;
	PlaylistLoadTask playlistLoader;
	/**
	 * The bound playback service; it is null before connect and after onDestroy.
	 */
	AudioService audioService;
	private Audio25673$AudioServiceReceiver audioReceiver;
	private Audio25673$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Static and never changed here, so every screen instance reports true.
	 */
	private static boolean continuousPlay = true;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast that showToast reuses.
	 */
	private Toast toast = null;
	/**
	 * bound tracks an active connection, while bindRequested blocks a second bindService between
	 * the request and the connect. onStop resets both.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu entries and the share action; all start true and nothing here
	 * changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	boolean cacheServiceBound;
	AudioCacheService cacheService;
	/**
	 * Posts deferred work to the main thread's queue; onPrepareDialog uses it after failures.
	 */
	private final Handler handler = new Handler();
	/**
	 * The rotation read from the default display in onCreate; it stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Added to list positions to get playlist indices; with 0 the two are equal.
	 */
	private int listOffset = 0;
	/**
	 * Connections passed to bindService in onStart and playTrack and released in onStop.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection3(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
	/**
	 * Drives the blinking time label while playback is paused.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable3(this));
	/**
	 * updateSeekBar posts this one second ahead while the service plays.
	 */
	Runnable seekUpdater = new ProgressUpdateRunnable4(this);
	SeekBar seekBar;
	
	/**
	 * Builds the share text for one track. With artist "A" and year "Y" the title "Title"
	 * gives "Title (A, Y)", then a space and the URI if isUriShown. With no title the URI
	 * alone is used, whatever isUriShown says. The result always goes through the listening_to
	 * format, even when the text inside is empty.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		
		if (track != null) {
			String title = track.getTitle();
			if ((title != null) && (title.length() > 0)) {
				nowPlaying += title;
				
				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getYear();
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					
					// Parts are joined in album, artist, year order. Album B, artist A and year Y
					// give Title (B, A, Y); a year alone gives Title (Y).
					if (hasAlbum) {
						nowPlaying += album;

						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				}
				
				if (track.isUriShown()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					// The URI follows after one space, so the earlier example with a shown URI
					// becomes Title (B, A, Y) uri.
					nowPlaying += track.getUri();
				}
			} else {
				String track_title = track.getUri();
				if ((track_title != null) && (track_title.length() > 0)) {
					nowPlaying = track.getUri();
				} else {
					nowPlaying = "";
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Checks, in turn, for mounted external storage, a playlist, a valid index, a track that is
	 * not a live stream, and a phone when a ringtone is wanted. Only then does it start
	 * SetRingtoneService with the item, the folder and the type. Each failed check shows its own
	 * long toast. The outcome arrives as a broadcast for SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // Have ext. storage
			if (playlist != null) {
				AudioItem which = null;
				if (playlist.isValidIndex(index)) {
					which = playlist.getItem(index);
				}
				if (which != null) {
					if (which.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
			    		Intent svc = new Intent(this, SetRingtoneService.class);
			    		svc.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", which);
			    		svc.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    		svc.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    		startService(svc);	
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to read PLAYLIST_FILE, passing the age limit as MAX_AGE_MILLISECS.
	 * onCreate passes 0 when track info is pending and 86400 * 1000 = 86,400,000 ms (one day)
	 * otherwise. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loader = new Intent("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.LOAD", null, this, Audio25673_PlaylistManager.class);
		loader.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loader.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loader);
	}
	
	/**
	 * Creates the adapter on the first call and swaps the playlist on later ones. It then restores
	 * the scroll position that saveListPosition stored. Does nothing when the list view is
	 * null.
	 */
	void refreshListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25673);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The position comes from getPreferences, written by saveListPosition on pause and
			// before a refresh. A first run with no stored values scrolls to row 0 at offset 0.
			android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
		       int listIndex = prefs.getInt("listIndex", 0);
		       int listTop = prefs.getInt("listTop", 0);
		       getListView().setSelectionFromTop(listIndex, listTop);
			}
			// One-shot sync: the flag is cleared after the first check, so auto-play can fire at
			// most once per request. A new list starts at track 0 when the service asks for
			// auto-play, or when the service is stopped holding a different playlist.
			if (needsPlaylistSync && (playlist != null) && (audioService != null)) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldAutoPlay() || (audioService.isStopped() && !playlistMatch)) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off drawable; a missing indicator view is ignored.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView shuffleIndicator =
			(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the screen's list and on the service's list, reshuffling for SHUFFLE. It
	 * stores the mode under PLAYLIST_MODE, where getShuffleMode reads it, and shows the message
	 * only when it is non-empty.
	 */
	private void setShuffleMode(PlaylistMode shuffle, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffle);
			if (shuffle == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.setPlaylistMode(shuffle);
			if (shuffle == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					// The service list is reshuffled only when its order differs from the
					// screen's, so a list whose order already matches keeps it.
					if (!serviceList.hasSameOrder(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		android.content.SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", shuffle.name());
				// commit writes synchronously, so the value is on disk before the method returns.
				e.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows one drawable per mode; an unknown mode falls back to the off drawable.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through its own setter rather than through its
	 * playlist. The screen's list, the indicator and REPEAT_MODE in preferences are updated after
	 * it.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		android.content.SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
	        	e.putString("REPEAT_MODE", repeatMode.name());
	        	e.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * Creates the Toast once and afterwards only swaps its text, so repeated taps on the mode
	 * indicators update one toast instead of creating a new one each time. A null or empty message
	 * shows nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service holds this screen's playlist, so if the service plays another list the play button
	 * stays. The buttons are looked up on first use and cached.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean canPause = false;
		if (playing) {
			canPause = isPlayingPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the track is already in the download cache
	final boolean isCached(String uri) {
		// With no cache connection, or with a null or empty uri, the result is false and the file
		// system is not touched.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getPath(uri)).exists();
	}

	/** The screen's option flag, handed to the playback service on connect. */
	static boolean isContinuousPlay() {
		return continuousPlay;
	}

	/**
	 * Returns the same value as isContinuousPlay.
	 */
	static boolean getContinuousPlay() {
		return continuousPlay;
	}

	/** On connect to a paused service, the time label blinks as it does after a pause. */
	void handlePausedState() {
		// Needs both the ticker and the time view that was already looked up; otherwise nothing
		// changes.
		if ((progressTicker != null) && (currentTimeView != null)) {
			progressTicker.startBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs refreshListAdapter again so its one-shot needsPlaylistSync check sees the now-connected
	 * service.
	 */
	void startPendingSync() {
		refreshListAdapter(getListView());
	}

	/** Puts the list back at the first row and offset that saveListPosition stored. */
	void restoreListScroll() {
		// Missing keys default to row 0 at offset 0.
		android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	void onServiceReady() {
		// Expects audioService to be set, because isPlaying is called on it directly.
		updateIndicators();
		updatePlayPauseButtons(audioService.isPlaying());
		// Only one cache pass runs at a time: the previous one is cancelled before a new one
		// starts.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask3();
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
	}

	void onCacheDisconnected() {
		cacheService = null;
	}

	void clearTrackInfoItem() {
		pendingTrack = null;
	}

	void clearTrackInfoTask() {
		trackInfoLoader = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Sets the screen's current index, hands the whole playlist to the service, turns off
	 * auto-resume and sends the play action with TRACK_INDEX. The item is taken from the adapter
	 * at the same position, so adapter rows must line up with playlist indices. Without a service,
	 * only the screen's index changes.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
				playIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing the cached title view makes the next updateSeekBar look it up again and
				// set the title from the service.
				trackTitleView = null;
				// Binds when not yet bound; once bound, the seek bar is refreshed at once.
				if (!bound) {
					// Bind to Service
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Looks up the time view once and caches it. The cached view also gates showCurrentTime and
	 * handlePausedState.
	 */
	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the receivers'
	 * no_track checks see the newest text.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Stops the progress ticker and shows the current time
	void showCurrentTime() {
		// Does nothing until setCurrentTimeText has cached the time view.
		if ((progressTicker != null) && (currentTimeView != null)) {
			progressTicker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Starts the progress ticker while playback is paused
	void blinkCurrentTime() {
		if (progressTicker != null) {
			progressTicker.startBlinking();
		}
	}

	/**
	 * Used on Stopped: progress becomes 0 and the label 0:00, while the total time label is left
	 * as it was.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both modes come from preferences, so the indicators show the stored settings even before a
	 * playlist exists.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	// Hands the new playlist to the service, keeping the track that is playing
	static void syncPlaylist(Audio25673 activity, Playlist selectedPlaylist) {
		// Nothing happens without a connected service and a new list.
		if ((activity.audioService != null) && (selectedPlaylist != null)) {
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			// If the service has no list yet, the new list is handed over with its own index and
			// state.
			if (oldPlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's list is identical to the screen's, the new list's index is
				// left alone and only the state is copied.
				if (!oldPlaylist.isIdentical(activity.playlist)) {
					// A service that holds a different playlist keeps it, and the new list is not
					// handed over.
					if (!oldPlaylist.isSamePlaylist(selectedPlaylist)) {
						return;
					}
					// The service's index is reused only if it points at the item the service is
					// playing. Otherwise that item is searched for in the new list, first as an
					// item and then by URI. Example: the playing track sits at index 3 of the old
					// list and index 5 of the new one, so the new list's index becomes 5.
					int newIndex = oldPlaylist.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.isSameItem(oldPlaylist.getItem(newIndex), activity.audioService.getCurrentItem())) {
						AudioItem currentTrack = activity.audioService.getCurrentItem();
						if (currentTrack != null) {
							newIndex = selectedPlaylist.indexOf(currentTrack);
							if (newIndex == -1) {
								newIndex = selectedPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					// A search that finds nothing gives -1, which is invalid, so the new list
					// keeps its own index.
					if (selectedPlaylist.isValidIndex(newIndex)) {
						selectedPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied so the new list carries what the service is doing.
				selectedPlaylist.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(selectedPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Builds an empty playlist with this screen's id, the stored modes and the owner. It then asks
	 * the manager to fill the list from the four resource arrays and save it to PLAYLIST_FILE. The
	 * filled list comes back through PLAYLIST_EXPANDED and getCurrentPlaylist. If the builder
	 * returns null, a toast shows and the list view keeps the current playlist.
	 */
	final void expandPlaylist() {
		Intent exp = new Intent("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio25673_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistBuilder(this).setId(PLAYLIST_ID)
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (expandedPlaylist != null) {
			// This is set before the service is started so the manager expands this list.
			Audio25673_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			exp.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25673_track_files);
			exp.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25673_track_titles);
			exp.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25673_track_descriptions);
			exp.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25673_track_types);
			exp.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
			exp.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(exp);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
			// receiver.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Preferences win, with OFF as the default when REPEAT_MODE was never stored. The playlist and
	 * service fallbacks apply only when no preferences object is returned. A stored name that
	 * matches no constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		android.content.SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Uses the same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;
		android.content.SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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
	 * Stores the first visible row and that row's top in pixels, which is negative when the row is
	 * partly scrolled off; row 7 at -20 comes back as row 7 shifted up 20 px. It also stores the
	 * playlist's player state and current index. These go to getPreferences, a separate file from
	 * the shared one that holds the modes.
	 */
	private void saveListPosition() {
		// save index and top position
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
	        android.content.SharedPreferences.Editor e = prefs.edit();
	        if (e != null) {
	        	e.putInt("listIndex", index);
	        	e.putInt("listTop", top);
	        	if (playlist != null) {
	        		e.putString("playerState", playlist.getPlayerState().name());
	        		e.putInt("currentTrack", playlist.getCurrentIndex());
	        	}
	        	e.commit();
	        }
		}
	}
	
	/**
	 * True only while the service is connected and holds a playlist that matches this screen's by
	 * isSamePlaylist. The receivers and most controls check it before acting.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A device with no TelephonyManager counts as a phone; one that reports PHONE_TYPE_NONE does
	 * not.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager cellPhone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((cellPhone == null) || (cellPhone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Prefers the service's now-playing text, skipping it when it is empty or equals no_track. It
	 * appends the current item's URI when that item shows it. Without a service track, the
	 * screen's current item is formatted by buildNowPlayingText. If nothing results, the text
	 * names the app instead.
	 */
	private Intent createShareIntent() {
		String currentTrack = "";
		if ((audioService != null) && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				currentTrack = getString(R.string.listening_to, title);
			}
			AudioItem which = audioService.getCurrentItem();
			if ((which != null) && which.isUriShown()) {
				if (currentTrack.length() > 0) {
					currentTrack += " ";
				}
				currentTrack += which.getUri();
			}
    	} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			currentTrack = buildNowPlayingText(playlist.getCurrentItem());
    	}
		if (currentTrack.length() == 0) {
			currentTrack = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
		return shareIntent;
	}

	/**
	 * Before the options menu exists refreshItem is null, so the request is kept in refreshPending
	 * and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Also drops any pending request, so a spinner asked for before the menu existed never
	 * appears.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
	        refreshItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Always looks the seek bar up again, since onStop clears it. The bar is enabled only while
	 * the service plays this screen's playlist. Max and progress come from the service's duration
	 * and position, where -1 means unknown and shows 0:00. While the service plays, seekUpdater
	 * runs one second later, and the change listener is attached again on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					seekBar.setEnabled(true);
					if (audioService.hasTrack()) {
						seekBar.setMax(audioService.getDuration());
			            // The title is set only when the cached view was cleared, as playTrack and
			            // onStop do.
			            if (trackTitleView == null) {
			            	setTrackTitle(audioService.getNowPlayingText());
			            }
						int pos = audioService.getPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
		            	int duration = audioService.getDuration();
						if (duration != -1) {
							setTotalTimeText(TimeFormatter.format(duration));
						} else {
							setTotalTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(seekUpdater, 1000L);
						}
					} else {
						seekBar.setProgress(0);
					}
					seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener2(Audio25673.this));
					updatePlayPauseButtons(audioService.isPlaying());
				} else {
	            	seekBar.setEnabled(false);
				}
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The manager saves whatever its current playlist is, so this screen's list is set there
	 * before the SAVE request is started.
	 */
	final void savePlaylist() {
		Intent saver = new Intent("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.SAVE", null, Audio25673.this, Audio25673_PlaylistManager.class);
        saver.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio25673_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saver);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The tracker hears of the back press before the screen handles it.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	// onClick handler
	@Override
	public void onClick(View view) {
		// Play sends the screen's playlist and its current index (0 without a playlist) to the
		// service; pause and stop only send actions. Previous and next go to the service when it
		// plays this playlist. Otherwise only the screen's index moves and the rows are redrawn,
		// with no playback.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
						);
					playIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
	    						audioService.getPreviousAction(),
	    						null,
	    						this,
	    						audioService.getClass()
	    					));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
						));
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
		    	// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast each way.
		    	PlaylistMode shuffle = getShuffleMode();
	    		if (shuffle == PlaylistMode.SEQUENTIAL) {
	    			setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat_box) {
	    		// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	    		RepeatMode repeat = getRepeatMode();
	    		switch (repeat) {
	    			case OFF:
	    				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    				break;
	    			case ONE_TRACK:
	    				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    				break;
	    			case ALL_TRACKS:
	    				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    				break;
	    		}
	    	}
		}
	}

	/**
	 * The item id carries the list position given in onCreateContextMenu, and the group id names
	 * the action; listOffset turns the position into a playlist index. Groups 1 to 3 set sounds, 4
	 * shares, 6 starts the track info fetch, 11 to 13 and 19 work on the download cache, 14 and 15
	 * play, 16 and 17 pause and stop, and 18 rewinds. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    boolean result = false;
	   
	    int position = item.getItemId();
	    // An id of -1 carries no position and is passed to the superclass.
	    if (position != -1) {
	    	position += listOffset;
			
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
				    	setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
				    	setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
				    	setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				// Shares the chosen track rather than what is playing, and falls back to the app
				// name when the text is empty.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
					    	AudioItem which = playlist.getItem(position);
							if (which != null) {
				    	    	String currentTrack = buildNowPlayingText(which);
				    	    	if (currentTrack.length() == 0) {
				    	    		currentTrack = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
				    	    	}
				    	    	shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				    	    	shareIntent.setType("text/plain");
				    	    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
				    	AudioItem which = playlist.getItem(position);
						if (which != null) {
							which.getSource().isLiveStream();
							// onPrepareDialog for the fetching dialog starts the fetch for
							// pendingTrack.
							pendingTrack = which;
							showDialog(DIALOG_TRACK_INFO_FETCHING);
						}
					}
					break;
				// Downloads go through the bound cache service when it is connected, or else
				// through a DOWNLOAD intent that starts it. Group 11 asks for autoplay and 12 does
				// not. Live streams and tracks that cannot be downloaded are skipped without a
				// message.
				case 11:
					if (playlist != null) {
						AudioItem which = playlist.getItem(position);
						if (which != null) {
							if (which.isDownloadable()) {
								if (!which.getSource().isLiveStream()) {
									if (cacheService != null) {
										cacheService.startDownload(which.getUri(), false, true);
									} else {
				        				Intent download = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        				download.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", which.getUri());
				        				download.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
				        				startService(download);
									}
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem which = playlist.getItem(position);
						if (which != null) {
							if (which.isDownloadable()) {
								if (!which.getSource().isLiveStream()) {
									if (cacheService != null) {
										cacheService.startDownload(which.getUri(), false, false);
									} else {
				        				Intent download = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        				download.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", which.getUri());
				        				download.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
				        				startService(download);
									}
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
	                		AudioItem which = playlist.getItem(position);
	                		if (which != null) {
	                			cacheService.cancelDownload(which.getUri());
	                		}
						}
					}
					break;
				case 14:
					playTrack(position);
					break;
				case 15:
					playTrack(position);
					break;
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service holds.
				case 16:
					if ((audioService != null) && (playlist != null) &&
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
							));
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null) &&
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
							));
					}
					break;
				// For the playing track, rewind seeks to 0 and clears its stored cache position.
				// Any other track only has its stored position cleared, which needs the cache
				// service. Rows are redrawn only if something changed.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
							}
							changed = true;
						} else {
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
								changed = true;
							}
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or by starting the cache
				// service with a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem which = playlist.getItem(position);
						if (which != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(which.getUri());
							} else {	        			
								Intent delete = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", which.getUri());
								startService(delete);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
	    } else {
	    	result = super.onContextItemSelected(item);
	    }

	    return result;
	}

	// onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls stub and wires the buttons and the indicators to onClick.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
        		stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                	try {
                		// A parse failure is ignored, and the layout's own text colour stays.
                		trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                	} catch (IllegalArgumentException ex) {}
                }
            }
        }
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setup(
        		actionBar,
        		false,
        		themeHelper.shouldUseHomeAsUp(this, "classic")
        	);
        	ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        final ListView listView = getListView();
	    registerForContextMenu(listView);
	    backgroundImage = (ImageView)findViewById(R.id.background_image);
	    if (backgroundImage != null) {
	    	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio25673_background_image);
	    }

	    // Restores the track info state. getTrackInfo ends true when the dialog was showing or a
	    // fetch was pending, and then the playlist is loaded with max age 0.
	    boolean getTrackInfo = false;
	    if (savedInstanceState != null) {
	    	getTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
	    	getTrackInfo = (pendingTrack != null) || getTrackInfo;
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
	    	refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    needsPlaylistSync = false;

	    // When the manager is idle, an expandable list is loaded through it, and a fixed list is
	    // built here from the resource arrays and shown at once. When the manager is already
	    // loading or expanding, no new request is made: a fresh start only recomputes the refresh
	    // flag, and the spinner shows during an expansion. Results arrive by broadcast after
	    // onStart registers the receiver.
	    if (!Audio25673_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(
		    		this,
		    		R.array.Audio25673_track_types,
		    		R.array.Audio25673_track_files
		    	);
		    if (playlistExpandable) {
			    needRefreshAction = true;
			    loadPlaylist(getTrackInfo ? 0 : 86400L * 1000L);
		    } else {
			    playlist = new PlaylistBuilder(this)
			    	.setId(PLAYLIST_ID)
			    	.setTracks(
		    			this,
		    			R.array.Audio25673_track_files,
		    			R.array.Audio25673_track_titles,
		    			R.array.Audio25673_track_descriptions,
		    			R.array.Audio25673_track_types
		    		)
			    	.setSource(PlaylistSource.AUTOMATIC)
			    	.setPlaylistMode(getShuffleMode())
			    	.setRepeatMode(getRepeatMode())
			    	.setOwner(getClass().getName())
			    	.build();
	    		refreshListAdapter(listView);
		    }
	    } else {
	    	if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio25673_track_types, R.array.Audio25673_track_files);
	    		needRefreshAction = playlistExpandable;
	    	}
	    	if (Audio25673_PlaylistManager.isExpanding(this)) {
	    		showRefreshProgress();
	    	}
	    }
	   
    	// The volume keys adjust the music stream while this screen is shown.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        ActivityHelper.setup(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
    		displayRotation = display.getRotation();
        }
    }
	
	/**
	 * Builds entries only for a valid playlist row. Each entry's item id is the raw list position,
	 * to which onContextItemSelected adds listOffset again. The header is the track title, and the
	 * ringtone entry appears only on phones.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

	    int actualPosition = info.position + listOffset;
	    
	    if (playlist == null) {
	    	return;
	    }
	    if (!playlist.isValidIndex(actualPosition)) {
	    	return;
	    }
	    
	    AudioItem item = playlist.getItem(actualPosition);
    	if (item != null) {
		    menu.setHeaderTitle(item.getTitle());
		    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
	    if (ringtoneEnabled && isPhoneDevice()) {
	    	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	    }
	    if (notificationEnabled) {
	    	menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmEnabled) {
	    	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	    }
	}
	
	/**
	 * Cancelling the fetching dialog goes to TaskCancelListener. The info dialog keeps its
	 * inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case DIALOG_TRACK_INFO_FETCHING:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new TaskCancelListener(this));
				break;
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListener(this))
				    .setOnCancelListener(new StopCancelListener(this)) 
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so it holds the track as of menu creation. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner asked for earlier is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
		   	MenuItem shareItem = menu.findItem(R.id.share);
		   	if (shareItem != null) {
		   		ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
		   		if (shareProvider != null) {
		   			shareProvider.setShareHistoryFileName("share_history.xml");
		   			shareProvider.setShareIntent(createShareIntent());
		   		}
		   	}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (refreshPending) {
	        	showRefreshProgress();
	        }
        } else {
		   	refreshItem = null;
	        menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	// onDestroy
	@Override
	protected void onDestroy() {
		// Cancels a running info fetch and drops the service and image references; unbinding and
		// receiver removal are left to onStop.
		ActivityTracker.onDestroy(this);
        super.onDestroy();

        // The blinking time label stops with the screen.
        if (progressTicker != null) {
            progressTicker.stopBlinking();
        }
        AudioService svc = audioService;
        if (trackInfoLoader != null) {
        	trackInfoLoader.cancel(true);
        	trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
	    }
	}
	
	/**
	 * A tap plays the row at once; a position that is negative after adding listOffset is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    int actualPosition = position;
	    actualPosition += listOffset;
	    if (actualPosition >= 0) {
	    	playTrack(actualPosition);
	    }
		super.onListItemClick(l, v, position, id);
	}

	// onMenuItemSelected
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Shuffle items leave result false, so they also pass through ActionBarHelper and the
	    // superclass. Repeat items count as handled only when a playlist exists, and
	    // goto_current_track shows the no_current_track toast in every case. Refresh stores the
	    // list position before expanding, so the reloaded list returns to the same spot.
	    boolean result = false;
	    switch(item.getItemId()) {
 	        case R.id.stop:
				result = true;
		    	if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						));
		    	}
		    	break;
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(PlaylistMode.SHUFFLE, null);
	    		result = false;
	    		break;
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(PlaylistMode.SEQUENTIAL, null);
	    		result = false;
	    		break;
	    	case R.id.repeat_mode_off:
	    		if (playlist != null) {
		    		setRepeatMode(RepeatMode.OFF, null);
		    		result = true;
	    		}
	    		break;
	    	case R.id.repeat_mode_single:
	    		if (playlist != null) {
		    		setRepeatMode(RepeatMode.ONE_TRACK, null);
		    		result = true;
	    		}
	    		break;
	    	case R.id.repeat_mode_all:
	    		if (playlist != null) {
		    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
		    		result = true;
	    		}
	    		break;
	    	case R.id.goto_current_track:
	    		if (playlist != null) {
	    			AudioService svc0 = audioService;
	    		}
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		result = true;
	    		break;
		    case R.id.refresh:
		    	result = true;
		    	saveListPosition();
		    	expandPlaylist();
		    	break;
		   	case R.id.share:
		   		result = true;
		   		startActivity(createShareIntent());
		   		break;
	    }
	    // Get global menu result.
	    if (!result && !ActionBarHelper.handleMenuItem(this, item)) {
	    	result = super.onOptionsItemSelected(item);
	    } else {
	    	result = true;
	    }
	    return result;
	}

	/**
	 * The list position is saved each time the screen leaves the foreground, for
	 * refreshListAdapter and restoreListScroll to use.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
	    super.onPause();
	    saveListPosition();
	    retainingInstance = false;
	}
	
	/**
	 * Runs each time a managed dialog is shown. The info dialog is filled from the trackInfo
	 * fields, and the fetching dialog starts the loader that matches the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional section shows its heading, divider and text only for a non-empty
				// value; otherwise all three are hidden.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// The scroll is posted so it runs after layout, when the text has
								// its height.
								scrollview.post(new ScrollToPositionRunnable3(this, scrollview));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_TRACK_INFO_FETCHING:
				// Live streams get a RemoteInfoTask on their URI, assets get a MetadataLoadTask on
				// the asset descriptor, and other tracks get a MetadataLoader on their URI.
				if (pendingTrack != null) {
					if (pendingTrack.getSource().isLiveStream()) {
						pendingTrack = pendingTrack;
						final MetadataCallback trackCallback = new MetadataCallback(Audio25673.this, pendingTrack);
						RemoteInfoTask remoteInfo = new RemoteInfoTask(trackCallback);
						trackInfoLoader = remoteInfo;
						remoteInfo.execute(pendingTrack.getUri());
					} else {
						pendingTrack = pendingTrack;
						final TrackDetailsCallback trackCallback = new TrackDetailsCallback(Audio25673.this, pendingTrack);
						if (pendingTrack.isAsset()) {
							MetadataLoadTask metadata = new MetadataLoadTask(trackCallback);
							trackInfoLoader = metadata;
							try {
								String audioFile = pendingTrack.getUri();
								String folder = playlist != null ? playlist.getFolder() : null;
								// A non-empty playlist folder prefixes the asset path: folder
								// audio and uri a.mp3 open audio/a.mp3.
								if ((folder != null) && !"".equals(folder)) {
									audioFile = folder + "/" + audioFile;
								}
								metadata.execute(getAssets().openFd(audioFile));
							} catch (IOException e) {
								// When the asset cannot be opened, the task and the pending track
								// are cleared and TrackLoadRunnable is posted instead of loading.
								e.printStackTrace();
								trackInfoLoader = null;
								final AudioItem track = pendingTrack;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new TrackLoadRunnable(Audio25673.this, track));
								}
							}
						} else {
							MetadataLoader metadata = new MetadataLoader(trackCallback);
							trackInfoLoader = metadata;
							metadata.execute(pendingTrack.getUri());
						}
					}
				} else {
					// With no pending track, an error toast is posted rather than shown during
					// preparation.
					if (handler != null) {
						handler.post(new TrackErrorToastRunnable(Audio25673.this));
					}
				}
				break;
		}
	}
	
	/**
	 * Each time the menu opens, checks the submenu items that match the stored modes; an unknown
	 * repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if (shuffleSubmenu != null) {
		    	PlaylistMode shuffle = getShuffleMode();
		    	MenuItem shuffleItem = shuffleSubmenu.findItem(
		    			shuffle == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
		    		);
		    	if (shuffleItem != null) {
		    		shuffleItem.setChecked(true);
		    	}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
		    	RepeatMode repeat = getRepeatMode();
		    	int itemId = R.id.repeat_mode_off;
		    	switch (repeat) {
		    		case OFF:
		    			itemId = R.id.repeat_mode_off;
		    			break;
		    		case ONE_TRACK:
		    			itemId = R.id.repeat_mode_single;
		    			break;
		    		case ALL_TRACKS:
		    			itemId = R.id.repeat_mode_all;
		    			break;
		    		default:
		    			itemId = R.id.repeat_mode_off;
		    			break;
		    	}
		    	MenuItem repeatItem = repeatSubmenu.findItem(itemId);
		    	if (repeatItem != null) {
		    		repeatItem.setChecked(true);
		    	}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable lists resync. A manager status of EXPANDED expands again, SAVED reloads with
	 * a one-day age limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus playlistStatus = Audio25673_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400L * 1000L);
			}
		}
	}

	/**
	 * The list state is held until onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the state of the list view
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The list state is applied once and cleared, so later resumes keep the user's scroll.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    if (listState != null) {
	    	getListView().onRestoreInstanceState(listState);
	    	listState = null;
	    }
	    ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the track info fields and the flags that onCreate and
	 * onRestoreInstanceState read back. The info scroll offset is stored only while the dialog
	 * shows, so otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
		// Save the state of the list view
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	// onStart
	@Override
	protected void onStart() {
	    // Binds the player service unless it is bound or a bind is pending, and binds the cache
	    // service when it is not bound. It registers whichever of the three receivers is not
	    // registered yet, and onStop undoes each step. updateSeekBar runs last and leaves the bar
	    // disabled until the service connects.
	    super.onStart();
	    ActivityTracker.onStart(this);
	    ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);
		
	    playerType = PodcastPreferences.getPlayerType(this);

	    if (!bound && !bindRequested) {
		    // Bind to Service
	    	bindRequested = true;
	    	Intent playIntent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this, AudioService.class);
	    	playIntent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
	    	bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (!cacheServiceBound) {
	    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }
		if (audioReceiver == null) {
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
		    filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
		    filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
		    filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // Instantiates the receiver
		    audioReceiver = new Audio25673$AudioServiceReceiver(Audio25673.this);
		    // Registers the broadcast receiver and its intent filters
		    if (audioReceiver != null) {
		    	registerReceiver(audioReceiver, filter);
		    }
		}
		if (ringtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // Instantiates the receiver
		    ringtoneReceiver = new Audio25673$SetRingtoneReceiver(Audio25673.this);
		    // Registers the broadcast receiver and its intent filters
		    if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, filter);
		    }
		}
		if (playlistReceiver == null) {
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // Instantiates the receiver
		    playlistReceiver = new Audio25673$PlaylistManagerReceiver(Audio25673.this);
		    // Registers the broadcast receiver and its intent filters
		    if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
		    }
		}
	    updateSeekBar();
	}
	
	// onStop
	@Override
	protected void onStop() {
	    // Saves an expandable list unless the manager is already saving or expanding.
	    super.onStop();
		
	    if (playlistExpandable) {
		    if (!Audio25673_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylist();
		    }
	    }
	    if (cacheRefreshTask != null) {
	    	cacheRefreshTask.cancel(true);
	    	cacheRefreshTask = null;
	    }
	    // The flags are reset so the next onStart binds again.
	    if (bound) {
			unbindService(playerConnection);
            bound = false;
            bindRequested = false;
	    }
	    if (cacheServiceBound) {
	    	unbindService(cacheConnection);
	    	cacheServiceBound = false;
	    }
	    
	    if (audioReceiver != null) {
	    	unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    
	    if (ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    
	    if (playlistReceiver != null) {
	    	unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
	    
	    // Cached views are dropped: updateSeekBar finds the seek bar again, and the title is set
	    // afresh from the service.
	    trackTitleView = null;
	    seekBar = null;
	    
	    hideRefreshProgress();
	    ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
		return;
	}
}
