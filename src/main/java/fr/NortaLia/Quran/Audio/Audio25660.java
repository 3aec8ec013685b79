/*
 * Shows one bundled set of tracks as a list with transport controls and keeps that screen in step
 * with a bound AudioService that plays them and a bound AudioCacheService that holds downloads.
 * onStart binds both services and registers three receivers. The playback receiver copies state,
 * position and title broadcasts into the seek bar, buttons and title. The playlist receiver takes
 * each playlist the manager loads or expands, applies the stored shuffle and repeat modes and
 * passes it to the service when the service is on the same list. Shuffle and repeat live in named
 * shared preferences and the scroll position in the activity's own preferences. onStop unbinds,
 * unregisters and drops cached views, so each onStart must bind again before the controls follow
 * the service.
 */
package fr.NortaLia.Quran.Audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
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
import java.util.concurrent.TimeUnit;

/**
 * Playlist screen for one bundled set of tracks. Playback runs in the bound AudioService, and the
 * playlist is loaded, expanded and saved by Audio25660_PlaylistManager, which replies with
 * broadcasts.
 */
public class Audio25660 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Metadata for the track info dialog. onPrepareDialog reads these fields, and they are written
	 * to and read back from the instance state bundle, so the dialog can be filled again after the
	 * activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * One file name is used for load, expand and save so that all three refer to the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_NAME = "Audio25660_playlist.json";
	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE. The list position is kept separately, in
	 * getPreferences(0).
	 */
	private static final String SHARED_PREFS_NAME = "fr.NortaLia.Quran.Audio.AudioActivity";

	/**
	 * Loaded with the background drawable in onCreate. onDestroy clears both its drawables and
	 * this reference.
	 */
	private ImageView backgroundImage;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. It stays null until that
	 * dialog has been built, and onPrepareDialog and onSaveInstanceState both check it before
	 * searching its children.
	 */
	private View trackInfoView;
	/**
	 * The metadata task started by onPrepareDialog, whichever of the three task kinds it is.
	 * onDestroy cancels it, and clearTrackInfoTask drops the reference without cancelling.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * At most one cache-state pass runs at a time. onServiceReady cancels the previous pass before
	 * starting a new one, and onStop cancels the current pass and clears the field.
	 */
	private CacheStateSyncTask cacheRefreshTask;
	/**
	 * Item whose metadata is being fetched. It is saved under GETTING_TRACK_INFO, and onCreate
	 * treats a restored non-null item as a pending dialog, which changes the max age used for
	 * loading.
	 */
	AudioItem trackInfoItem;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Static, so every instance of this screen reads the same value through isContinuousPlay.
	 */
	private static boolean continuousPlay = true;
	/**
	 * Created when the activity is constructed, so it posts to the main thread. onPrepareDialog
	 * uses it to post the fallback runnables.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set to true when a configuration-change instance is retained, and back to false in every
	 * onPause.
	 */
	private boolean retainingInstance;
	// Display rotation at the time the activity was created
	private int displayRotation = -1;
	/**
	 * The list shown on screen. It can be a different object from the service's playlist even when
	 * both hold the same list, which is why checks go through isSamePlaylist rather than reference
	 * equality.
	 */
	Playlist playlist;
	/**
	 * Checked for null before nearly every use. onDestroy sets it to null, after which any
	 * broadcasts still arriving leave the controls alone.
	 */
	AudioService audioService;
	/**
	 * Null while the cache service is not connected. In that case download and delete requests are
	 * sent as intents to AudioCacheService, and a cancel request does nothing.
	 */
	AudioCacheService cacheService;
	boolean cacheBound;
	/**
	 * Private and never assigned, so it stays 0. List positions and playlist indexes are therefore
	 * the same number in the context menu and list click handlers.
	 */
	private int listOffset;
	/** Used to indicate if we have successfully bound to the AudioService */
	boolean serviceBound = false;
	/** Used to indicate if we've already issued a binding request */
	private boolean bindRequested = false;
	/**
	 * These flags are never changed in this class. Each one gates both the context-menu entry and
	 * the handling of that entry.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean playbackRequested = false;
	/**
	 * View references are cached here. Each user looks the view up again with findViewById
	 * whenever the field is null, which is needed because onStop clears some of them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	SeekBar seekBar;
	private TextView timeTotalView;
	/**
	 * The current-time label. progressTicker makes it blink while playback is paused.
	 */
	TextView blinkView;
	/**
	 * List scroll state taken from the saved bundle. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * -1 means the theme has not been read yet. onCreate fills it before it styles the action bar.
	 */
	int themeStyle = -1;

	/** Callbacks for service binding, passed to bindService() */
	private ServiceConnection playbackConnection = new AudioServiceConnection(this);
	/**
	 * The cache connection is kept separate from the playback connection, so each binding can be
	 * released on its own in onStop.
	 */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);

	
	/**
	 * Mirrors the AudioService broadcasts into the controls. It is registered in onStart and
	 * unregistered in onStop.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * The receiver reads and writes this activity's fields directly. It is registered only
		 * between onStart and onStop, so those fields belong to a live screen.
		 */
		final Audio25660 activity;

		public AudioServiceReceiver(Audio25660 _activity) {
			activity = _activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another list's playback never moves this screen's controls.
			if (activity.isPlayingPlaylist()) {
				if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
					intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);

					// valueOf throws on a null or unknown state name, so the service must always
					// send the STATE extra with a PlayerState constant name.
					switch (PlayerState.valueOf(stateName)) {
					// A new track is loading: the title comes from the service, Pause is shown,
					// and the time goes back to 0:00 with blinking stopped so the label stays
					// visible.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						if (activity.blinkView != null 
								&& activity.progressTicker != null) {
							activity.progressTicker.stopBlinking();
							activity.blinkView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;

					// updateSeekBar sets the range and position and, while playing, posts the
					// one-second progress updater.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayButtons(true);
						if (activity.blinkView != null 
								&& activity.progressTicker != null) {
							activity.progressTicker.stopBlinking();
							activity.blinkView.setVisibility(View.VISIBLE);
						}
						break;

					// Play is shown and the time label starts blinking, so the paused position
					// stays on screen but flashes.
					case Paused:
						activity.updatePlayButtons(false);
						if (activity.progressTicker != null) {
							activity.progressTicker.startBlinking();
						}
						break;

					// onStop nulls seekBar, so it is looked up again before the bar is reset to 0.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayButtons(false);
						if (activity.blinkView != null 
								&& activity.progressTicker != null) {
							activity.progressTicker.stopBlinking();
							activity.blinkView
									.setVisibility(View.VISIBLE);
						}
						// Clear the title unless it already shows "no track"
						if (activity.statusText != null 
								&& !activity.statusText
										.equals(activity
												.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;

					default:
						break;
					}

					// Any state change can change how rows are drawn, so the whole list is
					// redrawn.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Position updates are dropped while the seek bar reference is null, for
					// example after onStop. Otherwise the bar and the time label move together.
					if (activity.seekBar != null) {
						// The position is in the same unit as the duration passed to
						// seekBar.setMax in updateSeekBar.
						int seekPosition = intent.getIntExtra(
								"fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTime(TimeFormatter
								.format(seekPosition));
					}
				} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
					// Empty or missing text shows the "no track" string. While the service is
					// stopped, other text is blanked unless the title already reads "no track".
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = activity.getString(R.string.no_track);
					} else if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null 
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					// Example: a stopped service, a non-empty text and a title already reading "no
					// track" keeps that text unchanged. With any other current title, the title is
					// cleared.
					activity.setTrackTitle(nowPlayingText);
				} else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Nothing to do when the track changes
				} else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");

					// A missing message leaves the current title in place.
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions and unregistered in
	 * onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio25660 activity;

		public SetRingtoneReceiver(Audio25660 _activity) {
			activity = _activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				// Nothing to do once the ringtone is set
			} else if ("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. A LOAD that finds nothing falls through to an
	 * EXPAND, and both successful paths install the new playlist in the same way.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio25660 activity;

		public PlaylistManagerReceiver(Audio25660 _activity) {
			activity = _activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether the service is using the playlist that's about to be replaced
				boolean serviceUsesPlaylist = !(activity.audioService == null
						|| activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				// The current modes are read first so the playlist from the manager keeps the
				// shuffle and repeat settings already chosen, not those stored with it.
				RepeatMode currentRepeatMode = activity.getRepeatMode();
				PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
				// Reads the playlist the manager holds statically. A null result leaves the
				// screen's current playlist and list untouched.
				Playlist newPlaylist = Audio25660_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					activity.playlist = newPlaylist;

					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setPlaylistMode(currentPlaylistMode);

					// When the service's playlist is the same list, this carries its current index
					// and player state into the new object before it is handed over.
					activity.syncServicePlaylist(activity.playlist);

					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// The loaded list, now carrying the current modes, is sent back to the manager
					// for saving under PLAYLIST_NAME.
					activity.savePlaylist();

					// serviceUsesPlaylist was worked out against the old playlist. It is true when
					// the bound service has no playlist or has the same list, and false when there
					// is no service or the service has another list, so another list's playback is
					// never replaced.
					if (serviceUsesPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					// Runs whether or not the service was updated. If the service plays another
					// list, updateSeekBar disables the bar.
					activity.updateSeekBar();

					// updateSeekBar above only posts progress updates while playing, so a paused
					// service also needs the ticker paused here.
					if (activity.audioService != null && activity.isPlayingPlaylist()
							&& activity.audioService.getState() == PlayerState.Paused) {
						if (activity.progressTicker != null) {
							activity.progressTicker.startBlinking();
						}
					}
				}
			} else if ("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the bundled resource
				// arrays.
				activity.expandPlaylist();
			} else if ("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same test as for PLAYLIST_LOADED, taken before the expanded playlist replaces
				// the current one.
				boolean serviceUsesPlaylist = !(activity.audioService == null
						|| activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode currentRepeatMode = activity.getRepeatMode();
				PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Audio25660_PlaylistManager.getPlaylist();

				// Unlike the LOAD path, an expanded playlist is not saved again here, because
				// expandPlaylist already asked the manager to save it.
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;

					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setPlaylistMode(currentPlaylistMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					if (serviceUsesPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}

				// Runs even when the manager returned no playlist, so the refresh spinner never
				// stays on after an expansion.
				activity.hideProgress();
			} else if ("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING needs work: it clears the spinner that expandPlaylist
				// turned on. Other statuses are ignored.
				String statusString = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio25660 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache service updates need no handling here
		}
	}

	/**
	 * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it while the
	 * dialog is shown, onCreate restores it with a default of 0, and ScrollToPositionRunnable is
	 * created with this activity.
	 */
	int trackInfoScrollY;
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. A key renamed on one side only makes
	 * that value come back as null, false or 0.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Each receiver field is non-null exactly while that receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Builds the "listening to" text for an item. Example: title "T", empty album, artist "A",
	 * year "Y" gives "T (A, Y)". A remote item gets " " and its path appended. An item without
	 * a title uses its path alone.
	 */
	private String describeItem(AudioItem item){
		String text = "";
		
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean useAlbum = (album != null && album.length() > 0);
				boolean useArtist = (artist != null && artist.length() > 0);
				boolean useYear = (year != null && year.length() > 0);
				
				text = title;
			
				if (useAlbum || useArtist || useYear) {
					text += " (";
					
					// Example: album "Al", artist "Ar" and year "Y" give "T (Al, Ar, Y)". Album
					// and year alone give "T (Al, Y)", and year alone gives "T (Y)".
					if (useAlbum) {
						text += album;
						
						if (useArtist) {
							text += ", " + artist;
						}
						
						if (useYear) {
							text += ", " + year;
						}
					}
					else if (useArtist) {
						text += artist;
						
						if (useYear) {
							text += ", " + year;
						}
					}
					else if (useYear) {
						text += year;
					}
					
					text += ")";
				}
				
				if (item.isUriShown()) {
					if (text.length() > 0)
						text += " ";
					
					text += item.getUri();
				}
			} else {
				// With no title, the path stands alone and the album, artist and year are ignored
				// even when they are present.
				String filename = item.getUri();
				
				if (filename != null && filename.length() > 0) {
					text = item.getUri();
				}
			}
		}
		
		// A null item, or one with neither title nor path, still returns the listening_to string,
		// formatted with no item text.
		return getString(R.string.listening_to, text); 
	}
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, then the ringtone condition. Each failure shows its own toast and starts no service.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Storage is checked first, because its toast names the ringtone type even before the
		// playlist and index are checked.
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist's folder and the type are passed to
						// SetRingtoneService. SetRingtoneReceiver listens for that service's
						// RINGTONE_SET and ERROR actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	String statusText;

	PlaylistLoadTask playlistLoader;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * between the manager path and the built-in playlist in onCreate, and whether onRestart and
	 * onStop contact the manager at all.
	 */
	private boolean playlistExpandable;

	/**
	 * maxAge is in milliseconds and is passed to the manager with the playlist file name.
	 */
	private void loadPlaylist(long maxAge) {
		// PlaylistManagerReceiver handles the reply. PLAYLIST_LOADED installs the saved list, and
		// PLAYLIST_NOT_LOADED leads to expandPlaylist.
		Intent serviceIntent = new Intent(
				"fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.action.LOAD", null,
				this, Audio25660_PlaylistManager.class);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position saved by savePlaybackState.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			// After the first call the same adapter object is kept and only its playlist is
			// replaced, so the ListView keeps its adapter across reloads.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25660));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// These values come from savePlaybackState. When nothing is stored the list goes to
			// row 0 with offset 0, and the view scrolls on every refresh, not only the first one.
			SharedPreferences preferences = getPreferences(0);
			int listIndex = 0;
			int listTop = 0;
			if (preferences != null) {
				listIndex = preferences.getInt("listIndex", 0);
				listTop = preferences.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(listIndex, listTop);
			}
			
			// A pending sync starts track 0 only when the service asks for auto-play, or is stopped on a
			// different playlist. The flag is cleared either way.
			if (pendingRefresh && playlist != null && audioService != null) {
				// Example: a service that is stopped and holds another playlist gives
				// isServicePlaylist false, so track 0 of this list starts. A stopped service
				// already on this list starts nothing unless it asks for auto-play.
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if ((audioService.shouldAutoPlay()) || (audioService.isStopped() 
																	&& !isServicePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		// Any mode other than SHUFFLE shows the off icon.
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
					
				case SHUFFLE:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
					
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	/**
	 * The activity's playlist is reshuffled each time SHUFFLE is set. The service's playlist is
	 * reshuffled only when its order no longer matches, or when there is no activity playlist.
	 */
	private void setPlaylistMode(PlaylistMode mode, String statusMessage) {
		boolean shufflePlaylist = false;
		
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// The service's list gets the mode too. When hasSameOrder reports a different order, it is
		// shuffled separately; it is not given the activity list's order.
		final Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(mode);
				
				if (mode == PlaylistMode.SHUFFLE) {
					if (playlist != null) {
						shufflePlaylist = !servicePlaylist.hasSameOrder(playlist); 
					}
					else {
						shufflePlaylist = true;
					}
					
					if (shufflePlaylist) {
						servicePlaylist.shuffle();
					}
				}
		}
		
		// The indicator changes even when there is neither a playlist nor a service, because the
		// mode is still stored in preferences.
		updateShuffleIndicator(mode);
		
		// The mode is stored under PLAYLIST_MODE so that getPlaylistMode, which reads preferences
		// first, returns it.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
		
		if (preferences != null) {
			SharedPreferences.Editor prefsEdit = preferences.edit();
			
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}	
	}
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		
		if (indicatorRepeat != null) {
			// An unknown mode shows the repeat-off icon.
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
					
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
					
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
					
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	/**
	 * The repeat mode is set on the service, the playlist, the indicator and preferences, so all
	 * four agree.
	 */
	private void setRepeatMode(RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
			
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
		
		if (preferences != null) {
			SharedPreferences.Editor prefsEdit = preferences.edit();
			
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}	
	}
	/**
	 * Created on first use with empty text, then reused by showToast.
	 */
	private Toast statusToast = null;
	/**
	 * A single Toast is reused, so repeated taps replace the text instead of queueing messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	/**
	 * Pause is shown only while playing and only if the service is playing this activity's
	 * playlist. In every other case Play is shown.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// Example: isPlaying true while the service plays another list gives supportsPause false,
		// so Play stays visible.
		boolean supportsPause = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);	
		}
		
		if (playButton != null) {
			if (supportsPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);	
		}
		
		if (pauseButton != null) {
			if (supportsPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True only when the cache service is bound and a cache file for the path exists on disk.
	 */
	boolean isCached(String path) {
		// Example: with no cache service connected the answer is false, even if a cached file
		// exists on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}
	/** The screen's auto-play request, handed to AudioService.setAutoResume on connect. */
	static boolean isContinuousPlay() {
		return continuousPlay;
	}
	/**
	 * On connect to a paused service, the time label blinks as it does after a pause.
	 */
	static void showPausedState(Audio25660 activity) {
		if (activity.progressTicker != null && activity.blinkView != null) {
			activity.progressTicker.startBlinking();
			activity.blinkView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Pending work on connect, part one: the list refresh, which makes the pending auto-play
	 * decision.
	 */
	static void startPendingSync(Audio25660 activity) {
		activity.refreshList(activity.getListView());
	}
	/**
	 * Pending work on connect, part two: the list goes back to the first row and offset that
	 * savePlaybackState stored.
	 */
	static void restoreListScroll(Audio25660 activity) {
		SharedPreferences preferences = activity.getPreferences(0);
		activity.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
	}
	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void onServiceReady(Audio25660 activity) {
		// audioService must already be set, because isPlaying is called on it without a null
		// check.
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
		activity.updatePlayButtons(activity.audioService.isPlaying());
		
		// An earlier pass is cancelled so that two passes never update the rows at the same time.
		if (activity.cacheRefreshTask != null) {
			activity.cacheRefreshTask.cancel(true);
		}
		
		activity.cacheRefreshTask = new CacheStateSyncTask();
		activity.cacheRefreshTask.owner = activity;
		activity.cacheRefreshTask.execute();
	}
	/**
	 * After this, download and delete actions fall back to intents sent to AudioCacheService.
	 */
	static void onCacheDisconnected(Audio25660 activity) {
		activity.cacheService = null;
	}
	/**
	 * Once cleared, onSaveInstanceState no longer stores an item under GETTING_TRACK_INFO.
	 */
	static void clearTrackInfoItem(Audio25660 activity) {
		activity.trackInfoItem = null;
	}
	/**
	 * Drops the reference only. The task itself is not cancelled here.
	 */
	static void clearTrackInfoTask(Audio25660 activity) {
		activity.infoLoadTask = null;
	}
	/**
	 * Resets the stored info dialog offset to 0.
	 */
	static void resetTrackInfoScroll(Audio25660 activity) {
		activity.trackInfoScrollY = 0;
	}
	/**
	 * getListAdapter() must already be set, because the item is fetched from it without a null
	 * check.
	 */
	private void playTrack(int trackIndex) {
		// The index is set before the list is passed to the service, so the list the service gets
		// already points at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
		
		if (audioItem != null) {	
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				
				// startService makes AudioService run as a started service as well as a bound one,
				// so it keeps going after onStop unbinds.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				
				// Cleared so that updateSeekBar sets the title again from the service's
				// now-playing text.
				trackTitleView = null;
				
				// If the service is not bound yet, the same intent is used to bind. Otherwise the
				// seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	/**
	 * Hands newPlaylist to the service and keeps playback on the same track. If the service holds
	 * a different playlist (not the same list), the method returns and the service keeps its own
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The only callers are the playlist receiver paths, which run after the playlist field has
		// been assigned.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.isDebugEnabled();
				// isIdentical is given the playlist field, not newPlaylist. The callers assign the
				// field first, so here both are the same object.
				if (!oldPlaylist.isIdentical(playlist)) {
					// A playlist that is not identical but is the same list has been reloaded or
					// re-expanded, so the playing track's index may have moved.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Look for the item that's currently playing in the new playlist
					int oldIndex = oldPlaylist.getCurrentIndex();

					// The old index is reused only if it still points at the item the service is
					// playing. Otherwise the item is searched for in the new list, first by
					// equality and then by path; -1 means not found.
					if (oldIndex == -1
							|| !AudioItem.isSameItem(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						// Example: the old index 4 now holds a different item, and the service's
						// current item is found at index 6 of the new list by equality, so index 6
						// becomes the current index. If neither the equality search nor the path
						// search finds it, the index stays -1.
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							oldIndex = newPlaylist.indexOf(currentItem);

							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							oldIndex = -1;
						}
					}

					// An index that is not found or is out of range leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// The player state is copied whenever the service already had a playlist,
				// identical or not.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// Reached for an identical list, for the same list, and when the service had no
			// playlist at all. Only a different list returns before this point.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	private void setTotalTime(String param) {
		// Looked up lazily like the other views, so a missing view just means no total time is
		// shown.
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null) {
			timeTotalView.setText(param);
		}
	}
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String whichRingtone = null;
		
		// setRingtone only passes the three RingtoneManager types, so the exception is reached
		// only by a new caller.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				whichRingtone = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				whichRingtone = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				whichRingtone = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return whichRingtone;
	}
	
	/**
	 * Shared by the receiver and updateSeekBar. They pass TimeFormatter output, or "0:00" when
	 * there is no position.
	 */
	void setCurrentTime(String param) {
		if (blinkView == null) {
			blinkView = (TextView)findViewById(R.id.time_current);
		}
		
		if (blinkView != null) {
			blinkView.setText(param);
		}
	}
	/**
	 * statusText is kept in step with the view, because it is saved in instance state and compared
	 * against "no track".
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
	/**
	 * An empty named playlist goes to the manager through its static setter before the service
	 * starts. The manager fills it from the resource arrays, saves it, and answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio25660_PlaylistManager.class);
		// Uses the same id string that onCreate gives the built-in playlist. No tracks are added
		// here.
		Playlist temp = new PlaylistBuilder(this)
			.setId("Audio25660/playlist_247539_62321_25660")
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
		// If the builder fails, no expansion starts and the list is redrawn with the playlist
		// already held.
		if (temp!= null) {
			Audio25660_PlaylistManager.setPlaylist(temp);
		}
		else {
			// The toast is shown and the list is redrawn with whatever playlist is already held,
			// and no progress spinner is started.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		refreshList(getListView());
			return;
		}
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25660_track_files);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25660_track_titles);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25660_track_descriptions);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25660_track_types);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
		startService(serviceIntent);
		// The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
		// ERROR_EXPANDING, calls hideProgress.
		showProgress();
	}
	/**
	 * valueOf never returns null and throws on a stored name that is not a constant. The fallback
	 * chain below is reached only when preferences is null.
	 */
	final RepeatMode getRepeatMode() {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
		RepeatMode repeatMode = null;
		
		if (preferences != null) {
			// Example: when nothing is stored, the default name "OFF" is read back as
			// RepeatMode.OFF, so the playlist and service values are not consulted.
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
		PlaylistMode playlistMode = null;
		
		if (preferences != null) {
			// The stored name is the one setPlaylistMode writes with mode.name(), so both sides
			// use the same constant names.
			playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	/**
	 * Stores the first visible row and its pixel offset. A row scrolled 30 px above the top gives
	 * listTop -30, which setSelectionFromTop restores exactly.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		// getChildAt(0) is the first row on screen. An empty list has no child, so the stored
		// offset is 0.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(0);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// The player state and current track are stored only when a playlist exists. This
				// screen reads back only listIndex and listTop.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	/**
	 * Identity of the list is decided by Playlist.isSamePlaylist, not object equality.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean canSetRingtone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as able to set a ringtone. Only a device reporting
		// PHONE_TYPE_NONE is refused.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Share text priority: the service's now-playing text (plus the path for remote items), then
	 * the playlist's current item, then the screen title.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		
		// The service's text is used whenever the service has any track, even when it plays
		// another list. The playlist's own current item is used only when the service has no
		// track.
		if (audioService != null && audioService.hasTrack()) {
			String track = audioService.getNowPlayingText();
			
			// A now-playing text equal to "no track" is not shared, so the share text may hold
			// only the item's path.
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, track);
			}
		
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			
			if (nowPlayingItem != null && nowPlayingItem.isUriShown()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				
				shareText += nowPlayingItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			shareText = describeItem(audioItem);
		}
		
		// Both earlier sources can leave the text empty. Falling back to the app name means the
		// share text is never empty.
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		
		return sendIntent;
	}
	/**
	 * Blinks the time label through BlinkRunnable2. It is started on pause and on connect to a
	 * paused service, and stopped on prepare, play, stop and destroy.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable2(this));
	/** The blink runnable's toggle: true when its next run shows the time label. */
	boolean blinkVisible;
	/**
	 * Non-null only when the current options menu contains the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgress runs before the menu exists. onCreateOptionsMenu applies it, and it is
	 * saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Saved under SHOWING_TRACK_INFO. onPrepareDialog fills the info dialog only when it is true.
	 */
	boolean showingTrackInfo;
	
	/**
	 * If the refresh menu item does not exist yet, the request is remembered. onCreateOptionsMenu
	 * applies it, and it is saved across recreation.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	/**
	 * Also drops a pending request, so a spinner asked for before the menu existed does not appear
	 * later.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		this.progressPending = false;
	}
	final void updateSeekBar() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// With no service, or a service playing another list, the bar is disabled but keeps
			// its last range and position.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
	
				if (audioService.hasTrack()) {
					// The seek bar range is the track duration, in the same unit as the service
					// position.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
						
					int pos = audioService.getPosition();
						
					// A position or duration of -1 is shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					
					// The updater is posted once here, one second ahead, and only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// With no track the range is left as it was and only the position goes back to
					// 0.
					seekBar.setProgress(0);
				}
	
				// A new listener is attached on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * Posted by updateSeekBar one second ahead, and only while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);
	/**
	 * The playlist goes to the manager through its static setter before the SAVE request starts.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent(
				"fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.action.SAVE", null,
				this, Audio25660_PlaylistManager.class);
		serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
	
		// The static hand-off is set just before the SAVE request starts, so that request uses
		// this screen's current list.
		Audio25660_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Set to false in onCreate. When it is true, refreshList starts track 0 once the service and
	 * playlist are present.
	 */
	boolean pendingRefresh;
	@Override
	public void onBackPressed() {
		// ActivityTracker is notified before the default back handling finishes the activity.
		ActivityTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands over this screen's playlist, which replaces whatever list
					// the service held before.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index. With no playlist, index 0 is
					// sent.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and Stop act on whatever the service is playing, even another
					// playlist, unlike Previous and Next.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays another playlist, Previous and Next only move this
				// list's selection and redraw it.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						// MANUAL is passed, so the move counts as a user step.
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				
				// Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int contextId = item.getItemId();
		
		// Item ids are list positions from onCreateContextMenu. -1 is passed on to the superclass.
		if (contextId != -1) {
			// listOffset is added back to turn the item id, which is a list position, into a
			// playlist index.
			contextId += listOffset;
			
			switch (item.getGroupId()) {
			// Pause, stop and reset act only when the row is the current track of the playlist the
			// service is playing.
			case 16:
				// Groups 16, 17 and 18 each call refresh and turn off auto-resume before they act,
				// just as playTrack does.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// The position is reset only for the service's current track. The cached size is reset
			// whenever the cache service is bound, for any row.
			case 18:
				if (audioService != null && playlist != null) {
					boolean modifiedCache = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						// Seeking to 0 restarts the current track in place, and the cached
						// position for that path is cleared as well.
						audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getItemUri(contextId), 0);
						}
						
						modifiedCache = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getItemUri(contextId), 0);
						modifiedCache = true;
					}
					
					if (modifiedCache) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Groups 14 and 15 both start the track at that row through playTrack.
			case 14: {
				playTrack(contextId);
				break;
			}
			case 15: {
				playTrack(contextId);
				break;
			}
			// The enabled flags gate both the menu entries and their handling.
			case 1:
				if (ringtoneEnabled) {
					setRingtone(contextId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (notificationEnabled) {
					setRingtone(contextId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					setRingtone(contextId, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						// The per-row share describes the selected row, not what the service is
						// playing, unlike createShareIntent.
						AudioItem audioItem = playlist.getItem(contextId);
						
						if (audioItem != null) {
							
							String shareText = describeItem(audioItem);
							
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						// The item is stored before showDialog, so that onPrepareDialog finds it.
						trackInfoItem = audioItem;
						// The metadata load itself starts in onPrepareDialog, which reads
						// trackInfoItem.
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}	
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					
					// Downloads are requested only for items that are downloadable and not live
					// streams. Other items are ignored without a message.
					if (!(audioItem == null || !audioItem.isDownloadable() 
							|| audioItem.getSource().isLiveStream())) {
						if (cacheService != null) {
							// Groups 12 and 11 differ only in the last argument here and in the
							// AUTOPLAY extra of the fallback intent below.
							cacheService.startDownload(audioItem.getUri(), false, false);
						}
						else {
							Intent serviceIntent = new Intent(
									"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				
				break;
			}
			
			case 13: {
				// Cancel needs a connected cache service. Without one the request is dropped and
				// no intent is sent.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				
				break;
			}
		
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					
					if (!(audioItem == null || !audioItem.isDownloadable() 
							|| audioItem.getSource().isLiveStream())) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, true);
						}
						else {
							Intent serviceIntent = new Intent(
									"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					
					if (audioItem != null) {
						if (cacheService != null) {
							// Delete works with or without a connected cache service. Without one,
							// a DELETE intent carries the path instead.
							cacheService.deleteCachedFile(audioItem.getUri());
						}
						else {
							Intent serviceIntent = new Intent(
									"fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			}
				
			default:
				// Unknown groups go to the superclass and return at once, so result is never set
				// to true for them.
				return super.onContextItemSelected(item);
			}
			
			// Every handled group reports true, even when its checks left nothing to do.
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// The controls are inflated into the stub before any button lookup. If inflation gives no
		// view, the stub is hidden and the later lookups find nothing, so no click listeners are
		// set.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the controls' own root id instead of replacing it with an id from the
			// stub.
			stub.setInflatedId(View.NO_ID);
			
			View v = stub.inflate();
			
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView title = (TextView)v.findViewById(R.id.track_title);
				if (title != null) {
				    // An unparsable colour is ignored and the layout's own colour stays.
				    try {
				        title.setTextColor(ColorParser.parse("#bebebe"));
				    }
				    catch (IllegalArgumentException e) {
				    	
				    }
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
		
		View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		
		View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
	
		// themeStyle must be known before the action bar theme is applied below.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}
		
		// The action bar is set up after themeStyle is read, so applyTheme gets a real style.
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			boolean showBadge = false;
			
			ActionBarHelper.setup(actionBar, showBadge, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView listView = getListView();
		// Long-pressing a row opens the menu from onCreateContextMenu, whose group ids are handled
		// in onContextItemSelected.
		registerForContextMenu(listView);

		// Set the background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio25660_background_image);
		}

		// True when an info dialog was in progress or showing. It forces a max age of 0 below.
		boolean dialogPending = false;

		// Saved state is read before the playlist is loaded, because dialogPending decides the max
		// age passed to loadPlaylist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			dialogPending = trackInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);	
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);	
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);	
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		
		// Cleared on every create. refreshList would start track 0 if it were true.
		this.pendingRefresh = false;
		
		// While the manager service is already running, no new load is started. Its broadcasts
		// will deliver the playlist, and only the spinner is restored.
		if (!Audio25660_PlaylistManager.isLoadingOrExpanding(this)) {
			// Checks whether the resource arrays need expanding. When they do, the list is empty
			// until the manager's broadcast arrives.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio25660_track_types, R.array.Audio25660_track_files);
			
			if (playlistExpandable) {
				// An expandable playlist offers the refresh action and is loaded by the manager
				needRefreshAction = true;
				// The max age is 1 day = 86,400,000 ms normally. It is 0 while a track info dialog
				// is being restored, so the saved file is not accepted as fresh in that case.
				loadPlaylist(!showingTrackInfo && !dialogPending ? TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS) : 0L);
			}
			else {
				// If we have a built-in playlist, just use it.
				playlist = new PlaylistBuilder(this)
					.setId("Audio25660/playlist_247539_62321_25660")
						.setTracks(this,
							R.array.Audio25660_track_files,
							R.array.Audio25660_track_titles,
							R.array.Audio25660_track_descriptions,
							R.array.Audio25660_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				
				// The built-in list is shown at once. Auto-play is decided later, when the service
				// connects.
				refreshList(listView);
			}
		}
		else {
			// With saved state, the restored expandable and refresh flags are kept. Only a fresh
			// start recomputes them from the resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio25660_track_types, R.array.Audio25660_track_files);
			}
			
			// A running expansion gets the spinner back. A running load gets none, since
			// loadPlaylist never shows one.
			if (Audio25660_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// ActivityTracker and ActivityHelper are set up after the playlist has been started, near
		// the end of onCreate.
		ActivityTracker.onCreate(this);
		ActivityHelper.setup(this);
		
		// The rotation is read once at creation and stays -1 if there is no display.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Only the list view is registered for a context menu, so menuInfo is an
		// AdapterContextMenuInfo. Item ids carry the list position, and onContextItemSelected adds
		// listOffset back to get the playlist index.
		int contextId = info.position + listOffset;
	
		// Rows whose index is outside the playlist get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(contextId)) {
			AudioItem audioItem = playlist.getItem(contextId);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// The track info entry is added only when the row has an item. Every entry uses
				// the list position as its item id.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only when canSetRingtone() is true, the same condition
			// setRingtone requires for TYPE_RINGTONE.
			if (ringtoneEnabled && canSetRingtone()) {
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
	}
	/**
	 * Ids for showDialog. onCreateDialog builds the dialogs and onPrepareDialog fills them.
	 */
	static final int DIALOG_ABOUT = 0;
	/**
	 * These two ids are used by onContextItemSelected and onPrepareDialog. onCreateDialog builds
	 * each dialog once and later showDialog calls reuse it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result = null;
    	
    	switch (id) {
    	case DIALOG_ABOUT:
    		result = AboutDialogs.createAboutDialog(this);
    		break;
    		
    	case DIALOG_TRACK_INFO:
    		// The view is kept in a field, so onPrepareDialog and onSaveInstanceState can reach
    		// its child views after the dialog exists.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		
    		result = new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
            	.setOnCancelListener(new DismissOnCancelListener(this))
            	.create();
    		break;
    		
    	case DIALOG_TRACK_INFO_PROGRESS:
    		ProgressDialog dialog = new ProgressDialog(this);
    		result = dialog;
    		
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
    		// Cancelling the progress dialog is handled by CancelTaskOnCancelListener, which is
    		// created with this activity.
    		dialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
    		
    		break;
    	default:
    		result = super.onCreateDialog(id);
    		break;
    	}
    	
    	return result;
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it describes what was
					// playing at that moment. The share item's own handler in
					// onOptionsItemSelected builds a fresh one.
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The default menu is inflated after the share item, so the refresh item it contains can
		// be found and then kept or removed.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh action exists only for expandable playlists. Its item is kept so
		// showProgress can put the spinner on it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
		
			// A spinner requested before the menu existed is applied now, and showProgress then
			// clears the pending flag.
			if (progressPending) {
				showProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} 
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		// ActivityTracker is notified before the superclass is destroyed and the fields are
		// cleared.
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTicker != null) {
			progressTicker.stopBlinking();
		}
		
		// audioService is nulled after the info task is cancelled, and the background drawables
		// are dropped with the view reference.
		AudioService oldService = this.audioService;
		
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		
		trackInfoItem = null;
		// From here on every receiver path and handler that checks audioService does nothing.
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A row click plays the track at that index. The default click handling still runs
		// afterwards.
		int contextId = position + listOffset;
		
		// A negative playlist index after adding listOffset is ignored.
		if (contextId >= 0) {
			playTrack(contextId);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
			
		// The shuffle items leave result false, so after the mode is set the item is also passed
		// to ActionBarHelper and the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		// The repeat items do nothing without a playlist and then fall through to the other
		// handlers.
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
				AudioService service = this.audioService;
			}
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			result = true;
			break;
		
		case R.id.refresh:
			// The scroll position is saved first, so refreshList can restore it when the expanded
			// playlist arrives.
			savePlaybackState();
			expandPlaylist();
			result = true;
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		
		default:
			break;
		}
		
		// Items not handled above go to ActionBarHelper first and then to the superclass.
		if (!result) {
			result = ActionBarHelper.handleMenuItem(this, item) 
					|| super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	/**
	 * The list position is saved on every pause so that refreshList can restore it later.
	 */
	@Override
	protected void onPause() {
		// ActivityTracker is notified before the superclass pause and the saving of state.
		ActivityTracker.onPause(this);
		super.onPause();
		// Save the current main activity state
		savePlaybackState();	
		retainingInstance = false;
	}
	@Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	// The info dialog is filled from the trackInfo fields. Each optional field follows the
    	// same show-or-hide pattern.
    	if (id == DIALOG_TRACK_INFO) {
    		// Each field is hidden together with its heading and divider line when it is null or
    		// empty.
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView text = null;
    			
    			text = (TextView)trackInfoView.findViewById(R.id.title_text);
    			
    			if (text != null) {
	    			// A missing or empty title shows the "no title" string instead of being
	    			// hidden.
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
    			}
    			
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading), 
    					artistLine = trackInfoView.findViewById(R.id.artist_line);
    			text = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				
    				if (text != null) {
	    				text.setText(trackInfoArtist);
	    				text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    			
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading), albumLine = trackInfoView.findViewById(R.id.album_line);
    			text = (TextView)trackInfoView.findViewById(R.id.album_text);
    			
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				
    				if (text != null) {
	    				text.setText(trackInfoAlbum);
	    				text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}
    				
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    				    				
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading), yearLine = trackInfoView.findViewById(R.id.year_line);
    			text = (TextView)trackInfoView.findViewById(R.id.year_text);
    			
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				
    				if (text != null) {
	    				text.setText(trackInfoYear);
	    				text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}
    				
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    			
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				
    				if (text != null) {
	    				text.setText(trackInfoShoutcast);
	    				text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
    				}
    				
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}

    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			text = (TextView)trackInfoView.findViewById(R.id.description_text);
    			
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				
    				if (text != null) {
	    				text.setText(trackInfoDescription);
	    				text.setVisibility(View.VISIBLE);
	    				
	    				// The scroll view is looked up only when a description is present, so the
	    				// saved offset is restored only in that case.
	    				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    						
	    				if (scrollView != null) {
	    					// The scroll position is restored in a posted runnable because the
	    					// description's height is only known after layout.
	    					scrollView.post(new ScrollToPositionRunnable(this, scrollView));
	    				}
    				}
    			}
    			else {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.GONE);
    				}
    				
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    		}
    	}
    	else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The loader depends on where the item lives: live streams use RemoteInfoTask, bundled
			// assets are opened through the AssetManager, and anything else goes to MetadataLoader
			// by path.
			AudioItem item = trackInfoItem;
			// Each path stores the running task in infoLoadTask, so onDestroy can cancel it.
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					MetadataLoadListener loadListener = new MetadataLoadListener(this, item);
					RemoteInfoTask remoteTask = new RemoteInfoTask(loadListener);
	    			infoLoadTask = remoteTask;
	    			remoteTask.execute(new String[] { item.getUri() });
				}
				else {
					trackInfoItem = item;
					TrackInfoLoadListener loadListener = new TrackInfoLoadListener(this, item);
					
					if (item.isAsset()) {
						// An asset cannot be opened by path, so the task is given the descriptor
						// from AssetManager.openFd.
						MetadataLoadTask assetTask = new MetadataLoadTask(loadListener);
						infoLoadTask = assetTask;
						
						try {
							String filename = item.getUri();
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							
							// Asset paths are relative to the playlist's audio folder, e.g. folder
							// "a" and file "b.mp3" open "a/b.mp3". A null or empty folder uses the
							// path as is.
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) } );
						}
						catch (IOException e) {
							e.printStackTrace();	
							infoLoadTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						MetadataLoader fileTask = new MetadataLoader(loadListener);
						infoLoadTask = fileTask;
						fileTask.execute(new String[] { item.getUri() });
					}
				}
			}
			else {
				// With no item, TrackInfoErrorRunnable is posted instead of a load being started.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
    	}
    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {
				int shuffleModeId = -1;
				PlaylistMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				shuffleModeId = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
			
				MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleModeId);
			
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeId = -1;
				RepeatMode mode = getRepeatMode();
				
				// The checked repeat item follows the stored mode. An unknown mode checks the off
				// item.
				switch (mode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
					
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
			
				MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
			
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
		
		// Only expandable playlists are refreshed here: an EXPANDED status re-expands, and a SAVED
		// status reloads with a one-day max age.
		if (playlistExpandable) {
			// ActivityTracker.onRestart runs only for expandable playlists.
			ActivityTracker.onRestart();
    		PlaylistStatus playlistStatus = Audio25660_PlaylistManager.getStatus(this);
    		
    		// Other manager statuses start nothing, and the screen keeps the playlist it already
    		// has.
    		if (playlistStatus == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		}
    		else if (playlistStatus == PlaylistStatus.SAVED) {
    			loadPlaylist((long)TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
    		}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Read again in onResume, after the list adapter has had a chance to be set.
		listState = savedInstanceState.getParcelable("listState");
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list state is applied once in onResume, after the adapter is in place, and then
		// cleared.
		if (listState != null) {
			// onRestoreInstanceState on the ListView restores its scroll and selection state.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change. onPause sets it back to
		// false.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also copied into the field, so a later onResume may apply it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// The item is saved only while a fetch is pending. onCreate then treats it as a pending
		// dialog.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);	
		
		// The dialog's scroll offset is saved only while the info dialog is showing; otherwise the
		// earlier value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);	
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);	
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		// The spinner request, refresh flag and expandable flag are saved, so onCreate can skip
		// recomputing them while the manager is still busy.
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		// The title is saved so onCreate can show it again before the service sends new text.
		outState.putString(STATUS_TEXT, statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		
		ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);
		// The player type is read on every start. The bind intent below still sends 0 as
		// PLAYER_TYPE.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested stops a second bindService call between the request and the connection
		// callback. Both flags are reset in onStop, so each start binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent i = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound) {
			// The cache service is bound on each start while cacheBound is false, and onStop
			// unbinds it only when cacheBound is true.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
			
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");	
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25660.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Called last so the seek bar reflects the service if it is already bound.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		// Work with the manager comes first, then cancelling the task, unbinding and
		// unregistering, so no broadcast reaches the activity after its views are released.
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable) {
			// Only expandable playlists are saved here. A built-in playlist is rebuilt from
			// resources on every create.
			if (!Audio25660_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Both flags are reset, so the next onStart issues a fresh bind.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These views are looked up again on next use. The setters and updateSeekBar call
		// findViewById whenever the field is null.
		trackTitleView = null;
		// Clearing seekBar makes the receiver ignore POSITION_CHANGED until updateSeekBar looks
		// the bar up again.
		seekBar = null;
	
		// The spinner is cleared on stop. onCreate restores it if an expansion is still running
		// when the screen comes back.
		hideProgress();
		ActivityTracker.onStop(this);
	}
	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}
}
