/*
 * Shows one fixed playlist as a list screen and controls its playback through a bound AudioService
 * and an AudioCacheService. onCreate either builds the playlist from resource arrays or, when the
 * list is expandable, asks the Audio26694_PlaylistManager service to load the saved JSON; the
 * manager answers through the receivers registered in onStart. Button clicks, list taps and
 * context menu items become intents or calls to the playback and cache services, and service
 * broadcasts update the buttons, seek bar, time and title. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the screen's list and the service's copy. onStop unbinds,
 * unregisters and saves the expandable list.
 */
package fr.NortaLia.Quran.Audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.widget.ListAdapter;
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
 * Also the click listener for the transport buttons and the two mode indicator boxes that onCreate
 * wires up.
 */
public class Audio26694 extends SherlockListActivity implements
		View.OnClickListener {
	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll and player
	 * state go to getPreferences instead.
	 */
	private static final String PREFS_NAME = "fr.NortaLia.Quran.Audio.AudioActivity";
	/**
	 * Context menu group ids. onContextItemSelected switches on the group and reads the row from
	 * the item id. onCreateContextMenu adds only groups 1 to 4 and 6; the others are handled if
	 * such items appear.
	 */
	private static final int IDM_RINGTONE = 1;
	private static final int IDM_NOTIFICATION = 2;
	/**
	 * The alarm group 3 maps to ringtone type 4 in setAsRingtone, not to 3.
	 */
	private static final int IDM_ALARM = 3;
	private static final int IDM_SHARE = 4;
	private static final int IDM_TRACK_INFO = 6;
	private static final int IDM_DOWNLOAD_AND_PLAY = 11;
	private static final int IDM_DOWNLOAD = 12;
	private static final int IDM_CANCEL_DOWNLOAD = 13;
	private static final int IDM_PLAY = 14;
	private static final int IDM_RESUME = 15;
	private static final int IDM_PAUSE = 16;
	private static final int IDM_STOP = 17;
	private static final int IDM_DELETE_ITEM = 18;
	private static final int IDM_DELETE_FILE = 19;
	/**
	 * The dialog helpers show and remove dialogs 2 and 3 by number, so these ids must keep their
	 * values.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static boolean continuousPlay = true;
	private static HomeAsUpHelper sThemeHelper = new HomeAsUpHelper();
	/**
	 * -1 until onCreate asks ActionBarHelper for the theme. It is also used to look up the app
	 * name for share text.
	 */
	int themeId = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrentView;
	/** Blink phase of the time label while paused: true shows it on the next tick. */
	boolean blinkVisible;
	private TextView timeTotalView;
	private TextView trackTitleView;
	SeekBar seekBar;
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * The metadata task that onPrepareDialog starts for the getting-info dialog. onDestroy cancels
	 * it.
	 */
	TrackInfoTask pendingInfoTask;
	PlaylistLoadTask playlistLoadTask;
	AudioItem trackInfoItem;
	private CacheSyncTask cacheRefreshTask;
	/**
	 * serviceBindPending stops onStart and playTrack from binding twice while a bind is under way.
	 * onStop clears both flags after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBindPending = false;
	boolean cacheBound;
	/**
	 * Set true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private MenuItem refreshMenuItem;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean trackInfoRequested = false;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info description, kept across a configuration change through the
	 * saved bundle.
	 */
	int trackInfoScrollY;
	private Audio26694$SetRingtoneReceiver setRingtoneReceiver;
	private Audio26694$AudioServiceReceiver audioServiceReceiver;
	private Audio26694$PlaylistManagerReceiver playlistReceiver;
	/**
	 * onPrepareDialog posts its fallback tasks through this handler, so they run after dialog
	 * preparation returns.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * A spinner request made before the refresh menu item existed. onCreateOptionsMenu replays it
	 * once the item is there.
	 */
	private boolean showRefreshProgress;
	/**
	 * True when the resource arrays need expansion by the playlist manager. It decides between
	 * loading and building in onCreate, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Added to adapter positions to get playlist indexes. This class never assigns it, so it keeps
	 * its default of 0.
	 */
	private int listOffset;
	/**
	 * List scroll state taken from the restored bundle, applied once in onResume and then cleared.
	 */
	private Parcelable savedListState;
	private int lastRotation = -1;
	boolean needsListRefresh;
	/**
	 * Whether the options menu keeps its refresh item. It is set true only when the list is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection2(
			this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection8(
			this);
	/**
	 * The last text given to setTrackTitle. It is saved in the bundle, and the receivers compare
	 * it with the no-track string.
	 */
	String statusText;
	/**
	 * The ticker drives the paused-time blinking. seekUpdater is posted from updateSeekBar one
	 * second later while the service is playing.
	 */
	ProgressTicker progressTimer = new ProgressTicker(new BlinkTask(this));
	Runnable seekUpdater = new ProgressUpdater3(this);
	
	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}
	
	/**
	 * Label used for sharing. With a title, it appends the non-empty artist, album and year in
	 * brackets, then the name when isUriShown() is true. For example, title "T", artist "A", no album
	 * and year "Y" give "T (A, Y)". Without a title, only the name is used. A null track gives an
	 * empty label that is still wrapped in listening_to.
	 */
	private String buildTrackLabel(AudioItem track) {
		String trackTitle2 = "";
		if (track != null) {
			trackTitle2 = track.getTitle();
			// With no title, the uri is used alone, with no brackets and no uri suffix; with no
			// uri either, the label is empty.
			if (trackTitle2 == null || trackTitle2.length() <= 0) {
				String itemName = track.getUri();
				if (itemName != null && itemName.length() > 0) {
					trackTitle2 = track.getUri();
				} else {
					trackTitle2 = "";
				}
			} else {
				String trackArtist = track.getArtist();
				String trackAlbum = track.getAlbum();
				String trackYear = track.getYear();
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle2 += " (";
					if (hasArtist) {
						trackTitle2 += trackArtist;
						if (hasAlbum) {
							trackTitle2 += ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle2 += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle2 += trackAlbum;
						if (hasYear) {
							trackTitle2 += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle2 += trackYear;
					}
					trackTitle2 += ")";
				}
				if (track.isUriShown()) {
					if (trackTitle2.length() > 0) {
						trackTitle2 += " ";
					}
					trackTitle2 += track.getUri();
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { trackTitle2 });
	}
	
	/**
	 * Every failure shows a long toast instead of a result: storage not mounted, no playlist, an
	 * invalid row, a live stream, or a ringtone request on a device without a phone radio.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type, which is 1
	 * for ringtone, 2 for notification or 4 for alarm. Its answer arrives at the ringtone
	 * receiver.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.getSource().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM",
								track);
						intent.putExtra(
								"fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * Any type other than 1, 2 or 4 throws, so callers pass only those three values.
	 */
	private String getRingtoneTypeName(int type) {
		String string;
		switch (type) {
		case 1:
			string = getString(R.string.ringtone);
			break;
		case 2:
			string = getString(R.string.notification_sound);
			break;
		case 4:
			string = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return string;
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms,
	 * which is one day, or 0 when a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.action.LOAD", null, this,
				Audio26694_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
				"Audio26694_playlist.json");
		intent.putExtra(
				"fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}
	
	/**
	 * The first call creates the adapter; later calls swap in the current playlist. The scroll is
	 * then restored from the values savePreferences stored, and a pending needsListRefresh may
	 * start playback.
	 */
	void refreshListView(ListView lv) {
		if (lv != null) {
			ListAdapter adapter = getListAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio26694);
				setListAdapter(adapter);
			} else {
				// The cast relies on this method being where the adapter is set, always as a
				// PlaylistAdapter.
				PlaylistAdapter pla = (PlaylistAdapter) adapter;
				if (pla != null) {
					pla.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(0);
			if (pref != null) {
				int index = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);
				// The lv argument is replaced by the activity's own list view for the scroll
				// restore.
				lv = getListView();
				lv.setSelectionFromTop(index, top);
			}
			// needsListRefresh is consumed once. Playback restarts at track 0 if the service asks
			// for auto-play, or if it is stopped on a different playlist.
			if (needsListRefresh && playlist != null && audioService != null) {
				boolean mustStart = false;
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.shouldAutoPlay()) {
					mustStart = true;
				} else if (audioService.isStopped()) {
					mustStart = !samePlaylist;
				}
				if (mustStart) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			switch (mode) {
			case SEQUENTIAL:
				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the screen's list, which is shuffled when turning shuffle on. It then
	 * applies the mode to the service's list, which is shuffled again only when hasSameOrder
	 * reports that its order differs from the screen's. The mode is stored so that getPlaylistMode
	 * returns it next time. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl2 = null;
		if (audioService != null) {
			pl2 = audioService.getPlaylist();
		}
		if (pl2 != null) {
			pl2.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean shuffle = playlist != null ? !pl2.hasSameOrder(playlist)
						: true;
				if (shuffle) {
					pl2.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Stored under PLAYLIST_MODE, which the playlist receivers and expandPlaylist read back
		// through getPlaylistMode.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor newEdit = prefs.edit();
			if (newEdit != null) {
				newEdit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a read right after this sees the new mode.
				newEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			switch (mode) {
			case OFF:
				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * The service is updated first, then the screen's list, then the indicator and the stored
	 * REPEAT_MODE. Either object may be absent; the indicator and the stored value change
	 * regardless.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor newEdit = prefs.edit();
			if (newEdit != null) {
				newEdit.putString("REPEAT_MODE", mode.name());
				newEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * A single Toast is reused, so quick repeated taps replace the message instead of queueing new
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button only shows while this activity's playlist is the one playing.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				// Exactly one of play and pause is visible at a time.
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False when the cache service is not bound or the uri is empty. Otherwise it checks for a
	 * file at the cache path for that uri.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Selects the row, hands the screen's list to the service and starts its play action with
	 * TRACK_INDEX set to the position. If the service is not bound yet, the same intent is used to
	 * bind. Nothing is sent when the row or the service is missing.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is read through the adapter, so position must be a valid adapter position.
		AudioItem track = (AudioItem) getListAdapter().getItem(position);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Auto-resume is turned off before the play intent, so the service plays the chosen
			// index rather than resuming.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar look it up again and refresh
			// the title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				// When already bound, the seek bar is refreshed now; otherwise the refresh waits
				// for the connection.
				updateSeekBar();
			}
		}
	}
	
	/**
	 * When the service plays another instance of the same list (isSamePlaylist), the current selection
	 * is carried over to pl. If the service plays an unrelated list, the method returns before
	 * touching the service. If the service has no playlist, pl is handed over directly.
	 */
	static void applyPlaylist(Audio26694 listActivity, Playlist pl) {
		if (listActivity.audioService != null && pl != null) {
			Playlist playlist2 = listActivity.audioService.getPlaylist();
			if (playlist2 != null) {
				Playlist.isDebugEnabled();
				// When the service already holds a list identical to the screen's current one, the
				// selection is left alone.
				if (!playlist2.isIdentical(listActivity.playlist)) {
					if (!playlist2.isSamePlaylist(pl)) {
						return;
					}
					// The service's index is trusted only when its item matches the item the
					// service reports as current. Otherwise the current item is looked up in pl,
					// first as the same item and then by uri.
					int index = playlist2.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameItem(
									playlist2.getItem(index),
									listActivity.audioService.getCurrentItem())) {
						index = -1;
						AudioItem ai = listActivity.audioService
								.getCurrentItem();
						if (ai != null) {
							index = pl.indexOf(ai);
							if (index == -1) {
								index = pl.indexOfUri(ai.getUri());
							}
						}
					}
					// isValidIndex rejects -1, so an item that cannot be found leaves pl's selection
					// unchanged.
					if (pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				// pl takes on the service's player state.
				pl.setPlayerState(listActivity.audioService.getState());
			}
			// Also reached when the service has no playlist, so pl is handed over unchanged.
			listActivity.audioService.setPlaylist(pl);
			listActivity.audioService.refresh();
		}
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	void setCurrentTimeText(String text) {
		// Views are looked up on first use and cached. onStop clears the cached title view and
		// seek bar so they are found again.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	final void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found, so the saved bundle still
		// carries it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Builds an empty playlist shell with the fixed id and the stored modes, and makes it the
	 * manager's current playlist. The EXPAND request names the four resource arrays and asks the
	 * manager to save after expanding. The result comes back as PLAYLIST_EXPANDED, which hides the
	 * spinner shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio26694_PlaylistManager.class);
		Playlist pl = new PlaylistBuilder(this)
				.setId("Audio26694/playlist_247539_62321_26694")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (pl != null) {
			Audio26694_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio26694_track_files);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio26694_track_titles);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio26694_track_descriptions);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio26694_track_types);
			intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
					"Audio26694_playlist.json");
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
			return;
		}
		// If the builder returns null, the user is told and the current list is redrawn.
		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
				.show();
		refreshListView(getListView());
	}
	
	/**
	 * The stored value wins, with OFF as its default. The fallbacks to the playlist or the service
	 * run only when preferences are unavailable. valueOf throws if the stored text is not a
	 * RepeatMode name.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Saves the first visible row and its top pixel offset, plus the player state and current
	 * index when a playlist exists. For example, row 5 scrolled 20 px above the top is stored as
	 * listIndex 5 and listTop -20, which setSelectionFromTop restores exactly.
	 */
	private void savePreferences() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View topChild = getListView().getChildAt(0);
		int pixelsFromTop = topChild == null ? 0 : topChild.getTop();
		SharedPreferences pref = getPreferences(0);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", pixelsFromTop);
				if (playlist != null) {
					editor.putString("playerState", playlist
							.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and the screen's list exist and the service holds the same
	 * list.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist())
				: false;
	}
	
	/**
	 * Stopping the blink may leave the label in its hidden phase, so it is made visible again.
	 */
	static void stopTimeBlink(Audio26694 act) {
		if (act.progressTimer != null && act.timeCurrentView != null) {
			act.progressTimer.stopBlinking();
			act.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service. Phone type 0 is PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		return tm == null || tm.getPhoneType() != 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passed straight to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The tracker is told before the superclass finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always hands the screen's list to the service and starts at its current index,
			// or at 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When this list is the one playing, the service moves to the previous track.
				// Otherwise only the screen's selection moves and the rows redraw.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same as previous; advancing locally uses AdvanceMode.MANUAL.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		// Items with no id belong to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// The item id carries the row position, which onCreateContextMenu set; listOffset turns it
		// into a playlist index.
		int index = itemId + listOffset;
		Intent shareIntent = null;
		AudioItem track2;
		Intent intent;
		switch (groupId) {
		// Each group runs only while its feature flag is on.
		case IDM_RINGTONE /*1*/:
			if (ringtoneEnabled) {
				setAsRingtone(index, 1);
				break;
			}
			break;
		case IDM_NOTIFICATION /*2*/:
			if (notificationEnabled) {
				setAsRingtone(index, 2);
				break;
			}
			break;
		case IDM_ALARM /*3*/:
			if (alarmEnabled) {
				setAsRingtone(index, 4);
				break;
			}
			break;
		case IDM_SHARE /*4*/:
			if (shareEnabled) {
				if (playlist != null) {
					track2 = playlist.getItem(index);
					if (track2 != null) {
						String trackLabel = buildTrackLabel(track2);
						// An empty label falls back to listening_to with the app name.
						if (trackLabel.length() == 0) {
							trackLabel = getString(R.string.listening_to,
									new Object[] { ActionBarHelper.getAppName(
											this, themeId) });
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT",
								trackLabel);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								1).show();
						shareIntent = null;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					shareIntent = null;
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					break;
				}
			}
			break;
		// Only stores the item and opens the progress dialog. onPrepareDialog then starts the
		// metadata load for it.
		case IDM_TRACK_INFO /*6*/:
			if (playlist != null) {
				track2 = playlist.getItem(index);
				if (track2 != null) {
					track2.getSource().isLiveStream();
					trackInfoItem = track2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Live streams and items that are not downloadable are skipped. The bound cache service
		// downloads directly; otherwise a DOWNLOAD intent starts the cache service with AUTOPLAY
		// set.
		case IDM_DOWNLOAD_AND_PLAY /*11*/:
			if (playlist != null) {
				track2 = playlist.getItem(index);
				if (track2 != null && track2.isDownloadable()
						&& !track2.getSource().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(track2.getUri(), false,
								true);
					} else {
						intent = new Intent(
								"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"fr.NortaLia.Quran.Audio.extra.FROM_URI",
								track2.getUri());
						intent.putExtra(
								"fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
								true);
						startService(intent);
					}
				}
			}
			break;
		// Same as download-and-play, with AUTOPLAY false.
		case IDM_DOWNLOAD /*12*/:
			if (playlist != null) {
				track2 = playlist.getItem(index);
				if (track2 != null && track2.isDownloadable()
						&& !track2.getSource().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(track2.getUri(), false,
								false);
					} else {
						intent = new Intent(
								"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"fr.NortaLia.Quran.Audio.extra.FROM_URI",
								track2.getUri());
						intent.putExtra(
								"fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;
		case IDM_CANCEL_DOWNLOAD /*13*/:
			if (playlist != null && audioCacheService != null) {
				track2 = playlist.getItem(index);
				if (track2 != null) {
					audioCacheService.cancelDownload(track2.getUri());
				}
			}
			break;
		// Play and resume both restart the row through playTrack.
		case IDM_PLAY /*14*/:
			playTrack(index);
			break;
		case IDM_RESUME /*15*/:
			playTrack(index);
			break;
		// Pause and stop act only on the row that is current in the list the service is playing.
		case IDM_PAUSE /*16*/:
			if (audioService != null && playlist != null) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist())
						&& playlist.isCurrentIndex(index);
				if (playingCurrent) {
					audioService.refresh();
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case IDM_STOP /*17*/:
			if (audioService != null && playlist != null) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist())
						&& playlist.isCurrentIndex(index);
				if (playingCurrent) {
					audioService.refresh();
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Resets the row's saved playback position to 0 and, if it is the playing row, seeks the
		// service to 0. Rows redraw only when something was changed.
		case IDM_DELETE_ITEM /*18*/:
			if (audioService != null && playlist != null) {
				boolean updated;
				boolean playingCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist())
						&& playlist.isCurrentIndex(index);
				if (playingCurrent) {
					audioService.refresh();
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
					updated = true;
				} else {
					updated = false;
				}
				if (updated) {
					BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null) {
						ba.notifyDataSetChanged();
					}
				}
			}
			break;
		// Removes the cached file, through the bound cache service or else through a DELETE
		// intent.
		case IDM_DELETE_FILE /*19*/:
			if (playlist != null) {
				track2 = playlist.getItem(index);
				if (track2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(track2.getUri());
					} else {
						Intent intent2 = new Intent(
								"fr.NortaLia.Quran.Audio.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent2.putExtra(
								"fr.NortaLia.Quran.Audio.extra.FROM_URI",
								track2.getUri());
						startService(intent2);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View mcs;
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep their own id.
			stub.setInflatedId(-1);
			mcs = stub.inflate();
			if (mcs == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) mcs
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A color that fails to parse leaves the title in its default color.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false,
					sThemeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView lv = getListView();
		registerForContextMenu(lv);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio26694_background_image);
		}
		// Becomes true when a track info request survived a configuration change. It then stops
		// the one-day reload below.
		boolean startTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				startTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here; refreshListView acts on it only once it is set again.
		needsListRefresh = false;
		// If the manager is already loading or expanding, no new request is sent and the screen
		// waits for its broadcast. The spinner shows only for an expansion.
		if (Audio26694_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio26694_track_types,
						R.array.Audio26694_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio26694_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio26694_track_types,
					R.array.Audio26694_track_files);
			if (playlistExpandable) {
				boolean loadFresh;
				needRefreshAction = true;
				if (showingTrackInfo || startTrackInfo) {
					loadFresh = false;
				} else {
					loadFresh = true;
				}
				// 86400000 ms is one day. 0 is used while a track info dialog is being restored.
				loadPlaylist(loadFresh ? 86400000 : 0);
			} else {
				// A list that needs no expansion is built directly from the four resource arrays
				// and shown.
				playlist = new PlaylistBuilder(this).setId(
						"Audio26694/playlist_247539_62321_26694")
						.setTracks(this, R.array.Audio26694_track_files,
								R.array.Audio26694_track_titles,
								R.array.Audio26694_track_descriptions,
								R.array.Audio26694_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshListView(lv);
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
		setVolumeControlStream(3);
		ActivityTracker.onCreate(this);
		ActivityHelper.setup(this);
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Item ids are the raw row position, and group ids follow the IDM_ constants. Rows outside the
	 * playlist get no menu entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				// Track info is offered only for rows that have an item. The other entries appear
				// for any valid row whose flags allow them.
				menu.setHeaderTitle(track.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, checked here and again in
			// setAsRingtone.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
			// onSaveInstanceState reads.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
					.setOnCancelListener(new CancelDismissListener2(this))
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling the progress dialog goes through CancelTaskListener2.
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new CancelTaskListener2(this));
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets its intent once, when the menu is created, from the playback
		// state at that moment.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// earlier is shown on it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Any metadata task still running is cancelled, and the background image's drawables are
		// dropped.
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTimer != null) {
			progressTimer.stopBlinking();
		}
		AudioService svc = audioService;
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Prefers the service's now-playing text, unless it is empty or the no-track string, and
	 * appends the current item's uri when isUriShown is true. With no service track, the label is
	 * built from the screen's current item. Empty text falls back to listening_to with the app
	 * name.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		String name;
		if (audioService != null && audioService.hasTrack()) {
			name = audioService.getNowPlayingText();
			if (name != null && name.length() > 0
					&& !name.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, new Object[] { name });
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShown()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildTrackLabel(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
					new Object[] { ActionBarHelper.getAppName(this, themeId) });
		}
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.TEXT", shareText);
		return intent;
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int clickedPos,
			long id) {
		int position = clickedPos + listOffset;
		// Negative positions are ignored; the click still reaches the superclass.
		if (position >= 0) {
			playTrack(position);
		}
		super.onListItemClick(list, view, clickedPos, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll is saved first so that refreshListView can restore it after the
			// expansion.
			savePreferences();
			expandPlaylist();
			return true;
		case R.id.share:
			startActivity(createShareIntent());
			return true;
		// handled stays false for the shuffle items, so they also pass to ActionBarHelper and the
		// superclass before returning.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// The repeat items change the mode only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
				break;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				break;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				break;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService svc = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, 1).show();
			handled = true;
			break;
		}
		// Unhandled items go to ActionBarHelper first, then to the superclass.
		if (handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the scroll and player state each time the screen leaves the foreground.
		savePreferences();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each field's heading, divider and text are hidden when the field is null or empty
			// and shown otherwise. A missing title shows the no-title string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					ScrollView sv = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (sv != null) {
						// Posted so the scroll happens after layout, putting the description back
						// at trackInfoScrollY.
						sv.post(new ScrollToPositionTask(this, sv));
					}
				}
			}
			return;
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams query the uri remotely and report through MetadataCallback2. Other
				// items use TrackInfoCallback2.
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					MetadataCallback2 callback = new MetadataCallback2(this,
							item);
					RemoteInfoTask task = new RemoteInfoTask(callback);
					pendingInfoTask = task;
					String[] strArr = new String[1];
					strArr[0] = item.getUri();
					task.execute(strArr);
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback2 callback = new TrackInfoCallback2(this,
						item);
				// Assets are opened from the playlist folder when it is set: for example, folder
				// "audio" and uri "a.mp3" open "audio/a.mp3".
				if (item.isAsset()) {
					MetadataLoadTask task = new MetadataLoadTask(callback);
					pendingInfoTask = task;
					try {
						String path = item.getUri();
						String folder = playlist != null ? playlist.getFolder() : null;
						if (!(folder == null || "".equals(folder))) {
							path = folder + "/" + path;
						}
						AssetFileDescriptor[] assetFileDescriptorArr = new AssetFileDescriptor[1];
						assetFileDescriptorArr[0] = getAssets().openFd(path);
						task.execute(assetFileDescriptorArr);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new ShowTrackInfoTask(this, item));
							return;
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are read by MetadataLoader from
				// their uri.
				MetadataLoader task = new MetadataLoader(callback);
				pendingInfoTask = task;
				String[] strArr = new String[1];
				strArr[0] = item.getUri();
				task.execute(strArr);
				return;
			}
			// With no item to look up, an error toast task is posted instead.
			if (uiHandler != null) {
				uiHandler.post(new ErrorToastTask(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu drawerMenu = modeItem.getSubMenu();
			if (drawerMenu != null) {
				int itemId;
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = drawerMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu drawerMenu = modeItem.getSubMenu();
			if (drawerMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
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
				MenuItem item = drawerMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload. An EXPANDED status expands again; a SAVED status loads
		// with a one-day maximum age.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio26694_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list view is ready to take it.
		savedListState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * The keys must match those read in onCreate. The list state is also kept in savedListState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedListState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", savedListState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				// The description scroll is read from the live view, so the dialog reopens at the
				// same place.
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState
				.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				showRefreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent of player type 0 unless a bind is already done or pending.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent(
					"fr.NortaLia.Quran.Audio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Guarded by cacheBound, which onStop clears after unbinding.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when null. onStop unregisters it and sets
		// it back to null, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Audio26694$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new Audio26694$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new Audio26694$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the seek bar and buttons up to date now that the screen is visible again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio26694_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled so that it does not outlive the screen.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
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
		// The cached views are forgotten so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Reads the service into a local and does nothing further.
		AudioService svc = audioService;
	}
	
	/**
	 * The intent carries only the file name. The list itself goes through setCurrentPlaylist,
	 * which is set before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26694.PlaylistManager.action.SAVE",
				null, this, Audio26694_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
				"Audio26694_playlist.json");
		Audio26694_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * With a refresh item, the spinner replaces its action view at once. Without one, the request
	 * is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showRefreshProgress = false;
			return;
		}
		showRefreshProgress = true;
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		showRefreshProgress = false;
	}

	/**
	 * Looks the seek bar up again on every call. It is disabled unless this list is playing. With
	 * a track, the maximum is the duration, and a position or duration of -1 shows 0:00.
	 * seekUpdater is posted after 1000 ms while playing, and the listener and the play and pause
	 * buttons are refreshed.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int currentPos;
			String duration;
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(formatTime(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					currentPos = audioService.getDuration();
					if (currentPos != -1) {
						duration = formatTime(currentPos);
						setTotalTimeText(duration);
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new change listener is attached on every enabled refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Used when playback stops: the bar goes back to zero and the label reads 0:00.
	 */
	static void resetSeekBar(Audio26694 act) {
		if (act.seekBar == null) {
			act.seekBar = (SeekBar) act.findViewById(R.id.seekbar);
		}
		if (act.seekBar != null) {
			act.seekBar.setProgress(0);
		}
		act.setCurrentTimeText("0:00");
	}
	
	static void startTimeBlink(Audio26694 act) {
		if (act.progressTimer != null) {
			act.progressTimer.startBlinking();
		}
	}

	/**
	 * Both indicators follow the stored modes, not the playlist's own.
	 */
	static void refreshModeIndicators(Audio26694 act) {
		act.updateShuffleIndicator(act.getPlaylistMode());
		act.updateRepeatIndicator(act.getRepeatMode());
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
	void showPausedState() {
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.startBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the list and may start playback, through refreshListView's needsListRefresh check.
	 */
	void startPendingSync() {
		refreshListView(getListView());
	}

	/** Puts the list back at the first row and offset that savePreferences stored. */
	void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	void finishServiceSetup() {
		refreshModeIndicators(this);
		updatePlayPauseButtons(audioService.isPlaying());
		// Any earlier sync is cancelled first, so only one CacheSyncTask runs for this screen.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheSyncTask();
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
	}

	void onCacheDisconnected() {
		// Cache calls fall back to intents while this is null.
		audioCacheService = null;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	void clearTrackInfoTask() {
		pendingInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
}
