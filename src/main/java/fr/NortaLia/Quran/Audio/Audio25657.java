/*
 * Activity that lists one fixed playlist of audio tracks and drives a separately running
 * AudioService and AudioCacheService from it. onCreate either asks Audio25657_PlaylistManager to
 * load a saved expandable playlist (falling back on expandPlaylist) or builds the playlist
 * straight from the track resource arrays. onStart binds both services and registers the three
 * receivers; onStop saves, unbinds and unregisters them. Buttons, list clicks and the context menu
 * reach the services through intents or direct calls, while the receivers and updateSeekBar bring
 * service state back into the seek bar, times, title and buttons. Repeat and shuffle modes live in
 * shared preferences and are copied into the displayed playlist and the service's playlist, which
 * can be a different one.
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

public class Audio25657 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group id, while the item id
	 * carries the list row the menu was opened on.
	 */
	private static final int CONTEXT_SET_AS_RINGTONE_GROUP = 1;
	private static final int CONTEXT_SET_AS_NOTIFICATION_SOUND_GROUP = 2;
	private static final int CONTEXT_SET_AS_ALARM_SOUND_GROUP = 3;
	private static final int CONTEXT_SHARE_GROUP = 4;
	private static final int CONTEXT_TRACK_INFO_GROUP = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_CAN_PLAY_OFFLINE_GROUP = 14;
	private static final int CONTEXT_CAN_PLAY_ONLINE_GROUP = 15;
	private static final int CONTEXT_PAUSE_GROUP = 16;
	private static final int CONTEXT_STOP_GROUP = 17;
	private static final int CONTEXT_REWIND_GROUP = 18;
	private static final int CONTEXT_DELETE_GROUP = 19;

	/**
	 * Package-visible so the receivers can read it; null while no service is connected and cleared
	 * again in onDestroy, so callers check it first.
	 */
	AudioService audioService;
	/**
	 * Looked up lazily by setCurrentTime; stopTimeBlink and showPausedState do nothing while it is
	 * still null.
	 */
	TextView timeCurrentView;
	private Audio25657$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio25657$AudioServiceReceiver audioServiceReceiver;
	private Audio25657$SetRingtoneReceiver ringtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeTotalView;
	/**
	 * The last text given to setTrackTitle; saved with the instance state and compared with the
	 * no_track string by the service receiver.
	 */
	String statusText;
	/**
	 * Added to adapter positions to turn list rows into playlist indexes in clicks and context
	 * menus.
	 */
	private int listOffset;
	
	/*
	 * Enables the ringtone context menu item.
	 */
	private boolean ringtoneEnabled = true;
	/*
	 * Enables the notification sound context menu item.
	 */
	private boolean notificationEnabled = true;
	/*
	 * Enables the alarm sound context menu item.
	 */
	private boolean alarmEnabled = true;
	/*
	 * Enables the share context menu item.
	 */
	private boolean shareEnabled = true;
	/*
	 * Enables the Share action in the options menu.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * cacheService is null while the cache service is not connected and is cleared by
	 * onCacheDisconnected; cacheServiceBound decides whether onStart binds and onStop unbinds.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	boolean blinkVisible = false;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	/** The screen's auto-play request, handed to AudioService.setAutoResume on connect. */
	private static boolean continuousPlay = true;
	/**
	 * When set, the next refreshList that has both a playlist and a service decides whether to
	 * autostart track 0, then clears the flag; onCreate resets it to false.
	 */
	boolean pendingListRefresh;

	/**
	 * Shared by the bind in onStart, the bind in playTrack and the unbind in onStop, so all three
	 * refer to the same connection.
	 */
	private ServiceConnection audioServiceConnection = new PlayerServiceConnection2(this);
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from
	 * ActionBarHelper.getThemeId only in that case.
	 */
	int themeIndex = -1;

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
	
	/**
	 * statusText is updated even when there is no title view, so the saved state and the receivers
	 * still see the latest title.
	 */
	final void setTrackTitle(String aTitle) {
		statusText = aTitle;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setText(aTitle);
		}
	}

	void setCurrentTime(String aCurrentTime) {
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null) {
			timeCurrentView.setText(aCurrentTime);
		}
	}

	private void setTotalTime(String aTotalTime) {
		if(timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null) {
			timeTotalView.setText(aTotalTime);
		}
	}

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the current
	 * toast.
	 */
	private Toast toast = null;
	
	/**
	 * Chooses between loading and building in onCreate, and gates the save in onStop and the
	 * reload in onRestart; it is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set by onRetainNonConfigurationInstance and cleared on each onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Drives the blinking of the current time label through BlinkRunnable; blinking starts on
	 * pause and stops on play, prepare, stop and onDestroy.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));
	
	/**
	 * Update the seek bar and current time indicator.
	 */
	Runnable seekBarUpdater = new ProgressUpdater2(this);
	
	/**
	 * Track details shown by the info dialog; they are saved and restored with the instance state
	 * so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * onPrepareDialog fills the info view only while this is true, and onSaveInstanceState reads
	 * the scroll offset only then.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is set before showDialog so onPrepareDialog can
	 * pick a task for it, and saved as a Parcelable across recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task; onDestroy cancels it.
	 */
	TrackInfoTask currentTask;
	/**
	 * onServiceReady cancels any previous task before starting a new one, and onStop cancels it
	 * and drops the reference.
	 */
	private CacheStateUpdateTask cacheRefreshTask;
	private PlayerType mediaSource = PlayerType.STREAM;

	/**
	 * The displayed playlist.
	 */
	Playlist playlist;
	
	/*
	 * Whether the options menu gets a refresh action.
	 */
	private boolean needRefreshAction;
	/**
	 * Holds the refresh menu item only when needRefreshAction is set, otherwise null; showProgress
	 * and hideProgress swap its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showProgress runs before the menu exists; onCreateOptionsMenu applies it and the
	 * saved state carries it across recreation.
	 */
	private boolean progressPending;
	PlaylistLoadTask pendingPlaylist;
	/**
	 * serviceBinding keeps onStart from starting a second bind while one is under way; onStop
	 * clears both flags after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Created with the activity, so posts from onPrepareDialog run on the main thread's looper.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The display rotation when the activity was created.
	 */
	private int lastRotation = -1;
	/**
	 * onDestroy drops both drawables and this reference.
	 */
	private ImageView backgroundImage;
	/**
	 * For saving and restoring the state of the list view.
	 */
	private Parcelable listState;
	/**
	 * The text view that holds the current track title.
	 */
	private TextView trackTitleView;
	/**
	 * The view that holds the track info data.
	 */
	private View trackInfoView;
	/**
	 * The seek bar that lets users navigate inside a track.
	 */
	SeekBar seekBar;
	
	/**
	 * Builds the listening_to share text: the title, then album, artist and year in parentheses,
	 * joined by commas and skipping the empty ones, then the URI when the item shows it. For
	 * example, title T with no album, artist A and year Y gives "T (A, Y)". An item without a
	 * title uses its URI alone, and a null item formats the string with empty text.
	 */
	private String describeItem(AudioItem aItem) {
		String text = "";
		if(aItem != null) {
			String title = aItem.getTitle();
			if(title != null && title.length() > 0) {
				text = title;
				// Add details if available.
				String albumTitle = aItem.getAlbum();
				String artist = aItem.getArtist();
				String year = aItem.getYear();
				boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if(haveAlbum || haveArtist || haveYear) {
					text += " (";
					if(haveAlbum) {
						text += albumTitle;
						if(haveArtist)
							text += ", " + artist;
						if(haveYear) 
							text += ", " + year;
					}
					else if(haveArtist) {
						text += artist;
						if(haveYear) 
							text += ", " + year;
					}
					else if(haveYear) {
						text += year;
					}
					text += ")";
				}
				if(aItem.isUriShown())
					text += " " + aItem.getUri();
			}
			else {
				String t = aItem.getUri();
				if(t != null && t.length() > 0)
					text = aItem.getUri();
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks in order that external storage is "mounted" (the value of Environment.MEDIA_MOUNTED),
	 * that a playlist and a valid item exist, that the item is not a live stream and, for
	 * TYPE_RINGTONE only, that the device has a phone. Each failure shows a long toast; only when
	 * every check passes does SetRingtoneService start with the item, the playlist folder and the
	 * type.
	 */
	private void setAsRingtone(int position, int aType) {
		// Make sure we have an SD card.
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				// An invalid index leaves item null, which leads to the could-not-get-item toast.
				if(playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if(item != null) {
					if(item.getSource().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aType)), 
								Toast.LENGTH_LONG).show();
					}
					else if(!canSetRingtone() && aType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
					else {
						// Tell the service to set the ringtone.
						Intent intent = new Intent(Audio25657.this, SetRingtoneService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", aType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(aType)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value;
	 * setAsRingtone is only called with these three constants from onContextItemSelected.
	 */
	private String getRingtoneTypeName(int aType) {
		String name = "";
		switch(aType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + aType);
		}
		return name;
	}

	/**
	 * Asks the playlist manager to read Audio25657_playlist.json, passing aMaxAgeMillis on as the
	 * age limit: onCreate passes 0 when it restores track info and 86400000 ms (24 hours)
	 * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long aMaxAgeMillis) {
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.action.LOAD", null, this, Audio25657_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeMillis); 
		startService(intent);
	}

	/**
	 * Refresh the list view. If we haven't created the adapter yet, create it -
	 * otherwise, tell the current adapter to update its data.
	 */
	void refreshList(ListView aListView) {
		if(aListView != null) {
			if(getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25657));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			// The position stored by saveListPosition is applied on every refresh, so a reloaded
			// or rebuilt playlist reopens where the user left it.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// The autostart is settled only once a playlist and a service both exist, so a refresh
			// before the service connects keeps it pending. Once settled, the flag is cleared
			// whether or not a track started.
			if(pendingListRefresh && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autostart only when the service asks for auto-play, or is stopped with another
				// playlist. A session already running on this playlist is left alone.
				if(audioService.shouldAutoPlay() || (audioService.isStopped() && !isServicePlaylist)) {
					playTrack(0);
				}
				pendingListRefresh = false;
			}
		}
	}

	/**
	 * Hand a playlist to the audio service, keeping the service's current track
	 * and player state when it is playing the same playlist.
	 */
	void syncServicePlaylist(Playlist aPlaylist) {
		if(audioService != null && aPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service holds a different object for the same playlist, its current
				// track is carried over. The service's index is used when its item still matches
				// the service's current item; otherwise that item is looked up in aPlaylist, first
				// as an item and then by URI. A service playing some other playlist makes this
				// return early, so that playlist is never replaced.
				if(!servicePlaylist.isIdentical(playlist)) {
					if(!servicePlaylist.isSamePlaylist(aPlaylist))
						return;
					// Example: index 3 whose item equals the current item keeps 3. If the current
					// item sits at 5 in aPlaylist instead, indexOf gives 5.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if(currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), 
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = aPlaylist.indexOf(currentItem);
							if(currentIndex == -1)
								currentIndex = aPlaylist.indexOfUri(currentItem.getUri());
						}
						else {
							currentIndex = -1;
						}
					}
					// -1 or any out-of-range index leaves aPlaylist's own current index as it was.
					if(aPlaylist.isValidIndex(currentIndex))
						aPlaylist.setCurrentIndex(currentIndex);
				}
				// Copies the service's player state, so the handed-over playlist starts in the
				// service's actual state.
				aPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist yet; aPlaylist is then handed over
			// without an index or a state being copied.
			audioService.setPlaylist(aPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off image.
	 */
	void updateShuffleIndicator(PlaylistMode aMode) {
		// Update the shuffle indicator.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			int imageId = -1;
			switch(aMode) {
			case SHUFFLE:
				imageId = R.drawable.ic_indicator_shuffle_on;
				break;
			case SEQUENTIAL:
				imageId = R.drawable.ic_indicator_shuffle_off;
				break;
			default:
				imageId = R.drawable.ic_indicator_shuffle_off;
				break;
			}
			indicator.setImageDrawable(getResources().getDrawable(imageId));
		}
	}

	/**
	 * Set a new playlist mode. It propagates to three places: 1) the playlist
	 * we're currently displaying; 2) the playlist the audio service is using 
	 * (the service is allowed to play a different playlist than the one we're
	 * displaying); 3) the shared preferences.
	 * 
	 * @param aNewMode The new playlist mode.
	 * @param aToastMessage The message for the pop-up Toast that informs the
	 *     user of the change. If null or empty, no message is shown.
	 */
	private void setPlaylistMode(PlaylistMode aNewMode, String aToastMessage) {
		// Set the new playlist mode in the displayed playlist.
		if(playlist != null) {
			playlist.setPlaylistMode(aNewMode);
			// Only SHUFFLE reorders here; choosing SEQUENTIAL just records the mode.
			if (aNewMode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		// Set the new playlist mode in the service's playlist. Note that 
		// the service's playlist can be different than the displayed one.
		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(aNewMode);
			if(aNewMode == PlaylistMode.SHUFFLE) {
				boolean shufflePlaylist = true;
				// The service's playlist is not shuffled again when it already has the displayed
				// playlist's order; with no displayed playlist it is always shuffled.
				if(playlist != null)
					shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
				if(shufflePlaylist)
					servicePlaylist.shuffle();
			}
		}
		// Update the shuffle indicator.
		updateShuffleIndicator(aNewMode);
		// Save this playlist mode in the preferences so we'll have it the next time.
		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				// Stored under PLAYLIST_MODE as the enum name, which getPlaylistMode reads back
				// with valueOf.
				ed.putString("PLAYLIST_MODE", aNewMode.name());
				ed.commit();
			}
		}
		// Pop up the "Shuffle is On/Off" Toast.
		if(aToastMessage != null && aToastMessage.length() > 0) {
			showToast(aToastMessage);
		}
	}

	/**
	 * Update the repeat mode indicator to show the current state.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		// Update the repeat mode indicator.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(mode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Set a new repeat mode. It propagates to the audio service, the playlist
	 * we're currently displaying and the shared preferences.
	 * 
	 * @param aNewMode The new repeat mode.
	 * @param aToastMessage The message for the pop-up Toast that informs the
	 *     user of the change. If null or empty, no message is shown.
	 */
	private void setRepeatMode(RepeatMode aNewMode, String aToastMessage) {
		// Set the new repeat mode in the service.
		if(audioService != null)
			audioService.setRepeatMode(aNewMode);
		// Set the new repeat mode in the displayed playlist.
		if(playlist != null)
			playlist.setRepeatMode(aNewMode);
		// Update the repeat mode indicator.
		updateRepeatIndicator(aNewMode);
		// Save this repeat mode in the preferences so we'll have it the next time.
		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				// Stored as the enum name under REPEAT_MODE in the same file that getRepeatMode
				// reads. Unlike setPlaylistMode, the mode goes to the service itself rather than
				// to the service's playlist.
				ed.putString("REPEAT_MODE", aNewMode.name());
				ed.commit();
			}
		}
		// Pop up the "Repeat One Song/All Songs/Off" Toast.
		if(aToastMessage != null && aToastMessage.length() > 0) {
			showToast(aToastMessage);
		}
	}

	/**
	 * Show a pop-up message telling the user about a change in state.
	 */
	private void showToast(String aMessage) {
		if(aMessage != null && aMessage.length() > 0) {
			// The toast is made once with empty text; later calls only change its text and show it
			// again.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(aMessage);
				toast.show();
			}
		}
	}

	/**
	 * Show and hide the pause button depending on the current player state.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when isPlaying is true and the service plays this screen's playlist.
		// While the service plays another playlist, play stays visible here.
		boolean playingPlaylist = isPlaying && isPlayingPlaylist();
		
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Return true if the given track has been downloaded to the cache.
	 */
	boolean isCached(String aUri) {
		// True only when the cache service is connected, the URI is not empty, and a file exists
		// at the path the cache service gives for that URI.
		return cacheService != null && aUri != null && aUri.length() > 0 
				&& new File(cacheService.getPath(aUri)).exists();
	}

	/** The screen's option flag, handed to the playback service on connect. */
	static boolean isContinuousPlay() {
		return continuousPlay;
	}

	/**
	 * Returns the same flag as isContinuousPlay.
	 */
	static boolean getContinuousPlay() {
		return continuousPlay;
	}

	/** On connect to a paused service, the time label blinks as it does after a pause. */
	static void showPausedState(Audio25657 activity) {
		// Unlike startTimeBlink, it needs the time label and also forces it visible.
		if(activity.progressTicker != null && activity.timeCurrentView != null) {
			activity.progressTicker.startBlinking();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reruns refreshList, which is where a pending autostart from pendingListRefresh is settled.
	 */
	static void startPendingSync(Audio25657 activity) {
		activity.refreshList(activity.getListView());
	}

	/** Puts the list back at the first row and offset that saveListPosition stored. */
	static void restoreListScroll(Audio25657 activity) {
		// Falls back on row 0 at offset 0 when nothing was stored.
		SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
		activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void onServiceReady(Audio25657 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
		// Requires audioService to be set, since it is used here without a null check.
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());
		if(activity.cacheRefreshTask != null) {
			activity.cacheRefreshTask.cancel(true);
		}
		// The owner is assigned before execute, so the task has its activity from the moment it
		// starts.
		activity.cacheRefreshTask = new CacheStateUpdateTask();
		activity.cacheRefreshTask.owner = activity;
		activity.cacheRefreshTask.execute();
	}

	static void onCacheDisconnected(Audio25657 activity) {
		activity.cacheService = null;
	}
	
	/**
	 * Play a track from the list.
	 * 
	 * @param aPosition The index into the list.
	 */
	private void playTrack(int aPosition) {
		// Set the playlist's index.
		if(playlist != null)
			playlist.setCurrentIndex(aPosition);
		// Get the audio item.
		AudioItem item = (AudioItem) getListAdapter().getItem(aPosition);
		if(item != null) {
			if(audioService != null) {
				// The displayed playlist is handed over before the play intent, so TRACK_INDEX
				// indexes into this playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				// A track chosen here turns the service's auto-resume off.
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", aPosition);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar set the title from
				// the service's now-playing text.
				trackTitleView = null;
				// Bind to the service if we're not bound already.
				if(!serviceBound) {
					// The play intent doubles as the bind intent, and serviceBinding keeps onStart
					// from binding again meanwhile.
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// When already bound, the seek bar, times and buttons are refreshed at once.
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Stop the blinking of the current time and keep it visible.
	 */
	void stopTimeBlink() {
		if(progressTicker != null && timeCurrentView != null) {
			progressTicker.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the current time.
	 */
	void startTimeBlink() {
		// Unlike stopTimeBlink, it works without the time label.
		if(progressTicker != null)
			progressTicker.startBlinking();
	}

	/**
	 * Put the seek bar and the current time back to the start.
	 */
	void resetSeekBar() {
		// Looks the seek bar up again when onStop has cleared it.
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Return true if the service is playing our playlist.
	 */
	final boolean isPlayingPlaylist() {
		// Uses isSamePlaylist, the same test the receivers and syncServicePlaylist use, rather
		// than object identity.
		return audioService != null && playlist != null && 
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only phones can use the ringtone manager.
	 */
	private boolean canSetRingtone() {
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE blocks the ringtone
		// entry.
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ask the playlist manager to build the playlist from the track resources.
	 */
	final void expandPlaylist() {
		// Builds an empty playlist with the stored modes and asks the manager to expand it from
		// the four track resource arrays, then to save it. The answer comes back as
		// PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress shown
		// here.
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio25657_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio25657/playlist_247539_62321_25657")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if(newPlaylist != null) {
			// The playlist is placed in the manager's static slot before startService, so the
			// manager can reach it when it handles EXPAND.
			Audio25657_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio25657_track_files);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio25657_track_titles);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio25657_track_descriptions);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio25657_track_types);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else {
			// When the builder gives null, the list is still refreshed with whatever playlist is
			// displayed.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Return the saved repeat mode, falling back on the playlist, the service or OFF.
	 */
	final RepeatMode getRepeatMode() {
		// valueOf throws on a stored name that isn't a RepeatMode constant. With prefs present,
		// the OFF default makes mode non-null, so the fallback chain runs only when prefs is null.
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if(mode == null) {
			if(playlist != null)
				mode = playlist.getRepeatMode();
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Return the saved playlist mode, falling back on the playlist, the service or SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		// Same scheme as getRepeatMode: valueOf throws on a bad stored name, and the fallback runs
		// only without prefs.
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		if(mode == null) {
			if(playlist != null)
				mode = playlist.getPlaylistMode();
			else if(audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and its top offset in pixels for setSelectionFromTop. For
	 * example, row 12 scrolled 30 px past the top stores listIndex 12 and listTop -30. It uses the
	 * activity's own preferences, not the shared AudioActivity file.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", listTop);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/*
	 * Create a share intent. The text is based on what is playing now or 
	 * what is about to play if nothing's playing.
	 */
	private Intent createShareIntent() {
		String text = "";
		// While the service has a track, the now-playing text is used unless it equals no_track,
		// followed by the URI when the item shows it. Otherwise the displayed playlist's current
		// item is described.
		if(audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if(title != null && title.length() > 0 && !title.equals(
					getString(R.string.no_track))) 
				text = getString(R.string.listening_to, title);
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.isUriShown()) {
				if(text.length() > 0)
					text += " ";
				text += item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		// When neither source gives text, the app name for the current theme is shared instead.
		if(text.length() == 0) 
			text = getString(R.string.listening_to, 
					ActionBarHelper.getAppName(this, themeIndex));
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			switch(v.getId()) {
			case R.id.play:
				// Play hands the displayed playlist to the service and starts at its current
				// index, or at 0 without a playlist; nothing happens while no service is
				// connected.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", 
								playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause:
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// Prev and next go through the service only while it plays this playlist.
				// Otherwise they move the displayed playlist's current index and redraw the rows.
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else {
					if(playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else {
					if(playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle_box:
				// Any mode other than SEQUENTIAL counts as on, so the box switches it to
				// SEQUENTIAL.
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat_box:
				RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch(mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;	
				}
				break;
			}
		}
	}
	
	/**
	 * Handle the context menu commands of the list items.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		boolean consumed;
		// The item id is the adapter position set in onCreateContextMenu, and listOffset shifts it
		// to a playlist index. An id of -1 goes straight to the superclass.
		int itemID = aItem.getItemId();
		if(itemID != -1) {
			int pos = listOffset + itemID;
			switch(aItem.getGroupId()) {
			case CONTEXT_SET_AS_RINGTONE_GROUP:
				if(ringtoneEnabled)
					setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_SET_AS_NOTIFICATION_SOUND_GROUP:
				if(notificationEnabled)
					setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_SET_AS_ALARM_SOUND_GROUP:
				if(alarmEnabled) 
					setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
			case CONTEXT_SHARE_GROUP:
				if(shareEnabled) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if(item != null) {
							String text = describeItem(item);
							if(text.length() == 0) 
								text = getString(R.string.listening_to, 
										ActionBarHelper.getAppName(this, themeIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				} 
				break;
			case CONTEXT_TRACK_INFO_GROUP:
				if(playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if(item != null) {
						item.getSource().isLiveStream();
						// Stored before showDialog, because onPrepareDialog reads it to choose and
						// start the info task.
						gettingTrackInfo = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:
				if(playlist != null) {
					AudioItem item = playlist.getItem(pos);
					// Only a downloadable item that is not a live stream is fetched. When the
					// cache service is connected it is called directly; otherwise a DOWNLOAD
					// intent carries the URI and the autoplay flag.
					if(item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
						if(cacheService != null) {
							cacheService.startDownload(item.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", 
									item.getUri());
							intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_DOWNLOAD_GROUP:
				if(playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if(item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
						if(cacheService != null) {
							cacheService.startDownload(item.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", 
									item.getUri());
							intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_CANCEL_DOWNLOAD_GROUP:
				if(playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(pos);
					if(item != null) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			// The offline and online entries both play the track through playTrack.
			case CONTEXT_CAN_PLAY_OFFLINE_GROUP:
				playTrack(pos);
				break;
			case CONTEXT_CAN_PLAY_ONLINE_GROUP:
				playTrack(pos);
				break;
			case CONTEXT_PAUSE_GROUP:
				if(audioService != null && playlist != null) {
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing; any other row does nothing.
					boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if(playingItem) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
					}
				}
				break;
			case CONTEXT_STOP_GROUP:
				if(audioService != null && playlist != null) {
					boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if(playingItem) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					}
				}
				break;
			case CONTEXT_REWIND_GROUP:
				if(audioService != null && playlist != null) {
					boolean changed;
					// For the current track, rewind seeks the service to 0 and also resets the
					// cached position when the cache service exists. For any other row, only the
					// cached position is reset, which needs the cache service.
					boolean playListItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if(playListItem) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getItemUri(pos), 0);
						}
						changed = true;
					}
					else if(cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getItemUri(pos), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					// Rows are redrawn only when a position was actually reset.
					if(changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_DELETE_GROUP:
				if(playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if(item != null) {
						// Deletes the cached file directly when the cache service is connected, or
						// through a DELETE intent otherwise.
						if(cacheService != null) {
							cacheService.deleteCachedFile(item.getUri());
						}
						else {
							Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result at once, skipping consumed.
				return super.onContextItemSelected(aItem);
			}
			consumed = true;
		}
		else {
			consumed = super.onContextItemSelected(aItem);
		}
		return consumed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first, because every lookup below searches this layout.
		setContentView(R.layout.audio_list);

		// Inflate the view stub containing the music controls.
		ViewStub musicControlsVS = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsVS != null) {
			musicControlsVS.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id of their own root view.
			musicControlsVS.setInflatedId(-1);
			View inflatedView = musicControlsVS.inflate();
			
			if (inflatedView == null) {
				musicControlsVS.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// parse can throw IllegalArgumentException; the title then keeps its
						// default color.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} 
					catch (IllegalArgumentException e) {
						// Keep the default color.
					}
				}	
			}
		}
		
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);
		
		View boxLayout = findViewById(R.id.indicator_shuffle_box);
		if(boxLayout != null)
			boxLayout.setOnClickListener(this);
		boxLayout = findViewById(R.id.indicator_repeat_box);
		if(boxLayout != null)
			boxLayout.setOnClickListener(this);
		
		// The theme is resolved only while themeIndex is still -1.
		if (themeIndex == -1)
			themeIndex = ActionBarHelper.getThemeId(this);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		// We need to provide a context menu for the list items.
		ListView listView = getListView();
		// Registering the list makes long presses on rows call onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), 
					R.drawable.audio25657_background_image);
		}

		// fromScreenRotation is true only when the saved state shows track info was being fetched
		// or shown; it makes the load ask for a max age of 0.
		boolean fromScreenRotation = false;
		if (savedInstanceState != null) {
			// Remember we were showing track info so we can restore it.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// If we were getting track info, remember the item.
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			fromScreenRotation = gettingTrackInfo != null || showingTrackInfo;
			// Restore the track info data.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every create, so no autostart is left pending from a previous instance.
		pendingListRefresh = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing new is requested here.
		if(!Audio25657_PlaylistManager.isLoadingOrExpanding(this)) {
			// Initialize the playlist if needed.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio25657_track_types, 
					R.array.Audio25657_track_files);
			// An expandable playlist gets the refresh action and is loaded from the saved file.
			// Otherwise it is built at once from the four resource arrays and shown.
			if(playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(fromScreenRotation ? 0L : 86400000L);
			}
			else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio25657/playlist_247539_62321_25657")
						.setTracks(this, R.array.Audio25657_track_files, R.array.Audio25657_track_titles, 
								R.array.Audio25657_track_descriptions, R.array.Audio25657_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		}
		else {
			// With saved state, playlistExpandable and needRefreshAction were already restored
			// above, so they are recomputed only for a fresh start.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio25657_track_types, 
						R.array.Audio25657_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio25657_PlaylistManager.isExpanding(this))
				showProgress();
		}
		
		// Keep volume at media level, not ring tone level.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		
		ActivityHelper.setup(this);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Each entry's item id is info.position, and onContextItemSelected adds listOffset to it
		// again to find the playlist item.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position + listOffset;
		// An index outside the playlist gets no entries at all.
		if(playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			// Track info is offered only for an existing item; the other entries don't depend on
			// it.
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_TRACK_INFO_GROUP, 
						info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Only phones can use the ringtone manager.
			if(ringtoneEnabled && canSetRingtone())
				menu.add(CONTEXT_SET_AS_RINGTONE_GROUP, 
						info.position, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(CONTEXT_SET_AS_NOTIFICATION_SOUND_GROUP, 
						info.position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(CONTEXT_SET_AS_ALARM_SOUND_GROUP, 
						info.position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled) {
				menu.add(CONTEXT_SHARE_GROUP, info.position, 0, 
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog d = null;
		switch(id) {
			case DIALOG_ABOUT:
				d = AboutDialogs.createAboutDialog(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				d = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClickResetFlagListener(this))
					.setOnCancelListener(new CancelResetFlagListener(this))
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				d = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new CancelStopTrackInfoListener(this));
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		// Inflate the item-specific menu.
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Set up the Share menu.
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				// The provider gets an intent built now, so its text reflects the track at the
				// moment the menu is created.
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Inflate the default menu.
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// Only an expandable playlist keeps the refresh item, whose action view shows progress.
		// Otherwise the item is removed and refreshItem stays null, so showProgress only records
		// the request.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) // Can't start until we have the menu item.
				showProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean wantMenu = super.onCreateOptionsMenu(menu);
		return wantMenu;
	}

	/**
	 * Release the running track info task and the background image.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTicker != null) {
			progressTicker.stopBlinking();
		}

		// The task is cancelled with interruption allowed, and the item is cleared along with it.
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Play a track when a user clicks it in our ListView.
	 */
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		// A negative pos can only come from a negative listOffset and is ignored.
		int pos = listOffset + position;
		if(pos >= 0)
			playTrack(pos);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean consumed = false;
		switch(aItem.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList puts the rebuilt list
			// back in the same place.
			saveListPosition();
			expandPlaylist();
			consumed = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			consumed = true;
			break;
		// The shuffle options leave consumed false, so ActionBarHelper and the superclass still
		// see the item.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Without a playlist, the repeat options change nothing and fall through to the other
			// handlers.
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		}
		// Short-circuit order: this method first, then ActionBarHelper, then the superclass.
		return consumed || ActionBarHelper.handleMenuItem(this, aItem) || super.onOptionsItemSelected(aItem);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();
		// Saved on every pause, so refreshList and restoreListScroll can restore the row later.
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fill in the track info dialog every time it's shown.
		if(id == DIALOG_TRACK_INFO) {
			// Each optional field (artist, album, year, shoutcast, description) shows its heading,
			// divider and text only when non-empty and hides all three otherwise; the title falls
			// back on track_has_no_title.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if(artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if(artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if(albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if(albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if(yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if(yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if(shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if(shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if(descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the text area.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// ScrollRunnable is posted to the scroll view's queue, so it runs after
						// this pass and not while the dialog is still being filled.
						if(scrollView != null) 
							scrollView.post(new ScrollRunnable(this, scrollView));
					}
				}
				else {
					if(descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if(descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Start a task that reads the track info of the selected item.
			AudioItem item = gettingTrackInfo;
			// Live streams use RemoteInfoTask on the URI, asset items use MetadataLoadTask on a
			// file descriptor from the assets, and other items use MetadataLoader on the URI. Each
			// task is kept in currentTask so onDestroy can cancel it.
			if(item != null) {
				StreamMetadataCallback cb;
				if(item.getSource().isLiveStream()) {
					gettingTrackInfo = item;
					cb = new StreamMetadataCallback(this, item);
					RemoteInfoTask t = new RemoteInfoTask(cb);
					currentTask = t;
					t.execute(item.getUri());
				}
				else {
					gettingTrackInfo = item;
					BasicTrackInfoCallback cb2 = new BasicTrackInfoCallback(this, item);
					if(item.isAsset()) {
						// Read from a file in the app's assets folder.
						MetadataLoadTask t = new MetadataLoadTask(cb2);
						currentTask = t;
						try {
							String assetFileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder audio and URI a.mp3 open audio/a.mp3; a null or
							// empty folder opens the URI alone.
							if(folder != null && !"".equals(folder))
								assetFileName = folder + "/" + assetFileName;
							AssetFileDescriptor afd = getAssets().openFd(assetFileName);
							t.execute(afd);
						} 
						catch (IOException e) {
							// When the asset can't be opened, the task and the item are dropped
							// and PlainTrackInfoFallbackTask is posted to the main thread instead.
							e.printStackTrace();
							currentTask = null;
							gettingTrackInfo = null;
							if(uiHandler != null)
								uiHandler.post(new PlainTrackInfoFallbackTask(this, item));
						}
					}
					else {
						MetadataLoader t = new MetadataLoader(cb2);
						currentTask = t;
						t.execute(item.getUri());
					}
				}
			}
			else {
				// With no item to fetch, ErrorToastRunnable is posted and no task starts.
				if(uiHandler != null)
					uiHandler.post(new ErrorToastRunnable(this));
			}
		}
	}
	
	/**
	 * Change the state of the menu items.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Checks the submenu options that match the stored modes; any playlist mode other than
		// SEQUENTIAL checks shuffle_mode_on, and an unmatched repeat mode checks repeat_mode_off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				// Check the current option.
				int shuffleOptionId = getPlaylistMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleOption = subMenu.findItem(shuffleOptionId);
				if(shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				// Check the current option.
				int repeatOptionId = -1;
				RepeatMode mode = getRepeatMode();
				switch(mode) {
				case OFF:
					repeatOptionId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatOptionId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatOptionId = R.id.repeat_mode_all;
					break;
				default:
					repeatOptionId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatOption = subMenu.findItem(repeatOptionId);
				if(repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Expand or reload an expandable playlist depending on the playlist manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: an EXPANDED status reruns the expansion, SAVED
		// reloads the file with a 24-hour max age, and any other status changes nothing.
		if(playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Audio25657_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Restore the list view state. This is necessary after a configuration change, 
	 * such as changing the device orientation.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept in listState until onResume applies it to the list view and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once, then cleared so that a later resume doesn't jump back to this old
		// position.
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
		
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Save the state of the activity to a Bundle.
	 * 
	 * @param aBundle A bundle in which to save our state.
	 */
	@Override
	public void onSaveInstanceState(Bundle aBundle) {
		super.onSaveInstanceState(aBundle);
		// Save the list state.
		listState = getListView().onSaveInstanceState();
		// The same state is also kept in listState.
		aBundle.putParcelable("listState", listState);
		if(gettingTrackInfo != null) {
			aBundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// Save the showing track info flag.
		aBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the text area scrolling position.
		if(showingTrackInfo && trackInfoView != null) {
			// Read only while the info dialog is showing; otherwise TrackInfoScrollY is left out
			// of the bundle and onCreate restores 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				aBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save the track info.
		aBundle.putString("TrackInfoTitle", trackInfoTitle);
		aBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		aBundle.putString("TrackInfoArtist", trackInfoArtist);
		aBundle.putString("TrackInfoYear", trackInfoYear);
		aBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		aBundle.putString("TrackInfoDescription", trackInfoDescription);
		// Save the progress/refresh action state.
		aBundle.putBoolean("StartProgressWhenActionReady", progressPending);
		aBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		aBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		aBundle.putString("StatusText", statusText);
	}
	
	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);
		mediaSource = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent unless a bind is done or under way, so playTrack and onStart
		// never bind twice at once.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Listen for messages from the service.
		if(audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null, which onStop
			// restores, so each start registers it once and each stop unregisters it.
			IntentFilter receiverFilter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio25657$AudioServiceReceiver(this);
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, receiverFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio25657$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio25657$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, receiverFilter);
		}
		
		// With no service connected yet, this only disables the seek bar.
		updateSeekBar();
	}
	
	/**
	 * Save an expandable playlist, unbind from the player service and 
	 * unregister our receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// the manager isn't handed a second request while it is busy.
		if(playlistExpandable) {
			if(!Audio25657_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if(cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Both binding flags are cleared so the next onStart binds again.
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Unregister the broadcast receivers.
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clear references to our views.
		trackTitleView = null;
		// With the view references dropped, setTrackTitle and resetSeekBar look the views up again
		// after a restart.
		seekBar = null;
		// Also forgets a pending progress request, since hideProgress clears progressPending.
		hideProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do.
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent. It is called from
	 * onStop and after every PLAYLIST_LOADED broadcast.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.action.SAVE", null,
				this, Audio25657_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
		Audio25657_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Show the progress indicator, or remember to show it once the refresh 
	 * menu item exists.
	 */
	private void showProgress() {
		// Without the refresh item, progressPending remembers the request. onCreateOptionsMenu
		// applies it, and it is kept in the saved state across recreation.
		if(refreshItem != null) {
			// The indeterminate progress layout replaces the refresh icon until hideProgress sets
			// the action view back to null.
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Hide the progress indicator if there is one.
	 */
	final void hideProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Update the seek bar, the times and the play/pause buttons from the service state.
	 */
	final void updateSeekBar() {
		// Looked up on every call, which also restores the field after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only while the service plays this screen's playlist; otherwise it
			// is disabled and the times and buttons are left as they are.
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					// The max is the duration, in the same units as getPosition and the
					// POSITION_CHANGED extra.
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 shows 0 and 0:00, and a duration of -1 shows a total of
					// 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int length = audioService.getDuration();
					if(length != -1) {
						setTotalTime(TimeFormatter.format(length));
					}
					else {
						setTotalTime("0:00");
					}
					// While playing, seekBarUpdater is posted to run once, 1000 ms later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new SeekBarListener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
}
