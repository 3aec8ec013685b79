/*
 * Playlist screen for a fixed set of tracks listed in resource arrays. It drives a bound playback
 * service and a bound cache service, and it reacts to their broadcasts through three receivers.
 * onCreate either builds the playlist directly from the arrays or asks the playlist-manager
 * service to load or expand it, with the result arriving by broadcast. onStart binds both services
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters. The shuffle
 * and repeat modes live in the shared preferences file named after AudioActivity and take
 * precedence over the playlist's own modes. The list scroll position is kept in the activity's
 * private preferences.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Audio27295 extends SherlockListActivity implements View.OnClickListener {
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private static final String LAYOUT = "classic";

	private static final int DIALOG_ABOUT_ID = 0;
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Playlist file name passed with every load, save and expand request to the playlist-manager
	 * service.
	 */
	private static final String PLAYLIST_FILENAME = "Audio27295_playlist.json";

	/**
	 * Id set on each playlist this screen builds, both in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Audio27295/playlist_247539_62321_27295";

	/**
	 * Static, so every instance of the screen reads the same value through isContinuousPlay and
	 * getContinuousPlay.
	 */
	private static boolean continuousPlay = true;

	/**
	 * -1 means not yet resolved; onCreate replaces it with ActionBarHelper.getThemeId.
	 */
	int themeStyle = -1;

	/**
	 * ListView state from the saved bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;

	/**
	 * Null until it is built in onCreate or delivered by the playlist manager;
	 * PlaylistManagerReceiver replaces it.
	 */
	Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resources must go through the playlist manager. It decides load versus
	 * direct build in onCreate, and it also controls the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	boolean cacheServiceBound;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is requested, so onStart and playTrack do not bind twice before
	 * the connection callback runs; onStop clears it with serviceBound.
	 */
	private boolean bindRequested = false;
	AudioCacheService audioCacheService;
	private CacheSyncTask3 cacheSyncTask;

	private ServiceConnection playbackConnection = new PlaybackServiceConnection22(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection22(this);

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu then
	 * shows the spinner.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Consumed by bindListAdapter, which clears it after one check.
	 */
	boolean needsPlaybackSync;

	boolean blinkVisible = false;

	private Audio27295$AudioServiceReceiver audioServiceReceiver;
	private Audio27295$SetRingtoneReceiver setRingtoneReceiver;
	private Audio27295$PlaylistManagerReceiver playlistManagerReceiver;

	SeekBar seekBar;
	TextView currentTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Receivers
	 * compare it with the no_track string, and it is saved in the instance state.
	 */
	String statusText;
	/**
	 * Used to post track-info results and errors from onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	PlaylistLoadTask playlistLoadTask;

	/**
	 * Running track-info fetch; onDestroy cancels it. The fields below hold the dialog's contents
	 * and scroll offset, saved in onSaveInstanceState and restored in onCreate.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	int trackInfoScrollY;

	private int displayRotation = -1;

	/**
	 * Builds "title (album, artist, year)" with only the parts that are present, adds the URI when
	 * the item shows it, and wraps the result in the listening_to string. For example, title T,
	 * album A, no artist and year 1990 give "T (A, 1990)". With no title the URI alone is used,
	 * and with a null item an empty description is wrapped.
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.getTitle();

			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				description = title;

				if (hasAlbum || hasArtist || hasYear) {
					description += " (";

					if (hasAlbum) {
						description += album;

						if (hasArtist) {
							description += ", " + artist;
						}

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}

					description += ")";
				}

				if (item.isUriShown()) {
					if (description.length() > 0)
						description += " ";
					description += item.getUri();
				}
			} else {
				String uri = item.getUri();

				if (uri != null && uri.length() > 0) {
					description = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone is only set on a device with a phone radio. The
	 * first failing check shows its own toast. When all pass, SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type) {
		// Do a quick sanity check first

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast
					.makeText(
							this,
							getString(
									R.string.unable_to_set_no_external_storage,
									getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		} else {
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				// Now do the tougher checks

				if (item.getSource().isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)), Toast.LENGTH_LONG)
							.show();
				} else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent
							.putExtra(
									"fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM",
									item);

					intent
							.putExtra(
									"fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());

					intent
							.putExtra(
									"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE",
									type);

					startService(intent);
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.LOAD",
				null, this, Audio27295_PlaylistManager.class);

		intent.putExtra(
				"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent
				.putExtra(
						"fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);

		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on first use, and later only swaps its playlist so the list view
	 * keeps its adapter. It then restores the scroll position that savePreferences stored under
	 * listIndex and listTop, with 0 for both when nothing is stored.
	 */
	void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio27295));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int offset = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, offset);
			}

			// When requested, playback restarts at track 0 if the service asks for auto-play, or if
			// it is stopped on a different playlist. The flag is then cleared, so this happens at most
			// once per request.
			if (needsPlaybackSync && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.shouldAutoPlay()
						|| (audioService.isStopped() && !samePlaylist)) {
					playTrack(0);
				}

				needsPlaybackSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon; a layout without the indicator is skipped.
	 */
	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (mode) {
				case SEQUENTIAL :
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE :
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					break;
				default :
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, shuffling each
	 * when SHUFFLE is chosen. The service list is reshuffled only when its order differs from the
	 * local one, so a list already in the local order keeps it. The mode name is persisted, which
	 * is what getPlaylistMode reads back. Menu callers pass a null message, so they get no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcPlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (svcPlaylist != null) {
			svcPlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE
					&& (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
				case OFF :
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK :
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS :
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;
				default :
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * The service, the local playlist, the indicator and the REPEAT_MODE preference all receive
	 * the same mode; a null or empty message skips the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast instance, only changing its text, so repeated taps on the shuffle and
	 * repeat boxes update a single toast.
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

	/**
	 * The pause button shows only when the caller asks for it and the service is playing this
	 * screen's playlist; in every other case the play button shows instead. Both buttons are
	 * looked up lazily because onCreate may have found none.
	 */
	void updatePlayPauseButtons(boolean showPauseButton) {
		boolean playingCurrentPlaylist = showPauseButton && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/* Whether the cache service holds a local file for the given URI */
	boolean isCached(String uri) {
		// False when the cache service is not bound or the URI is null or empty; otherwise it
		// checks the file at the path the cache service maps the URI to.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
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
	static void showPausedState(Audio27295 activity) {
		if (activity.progressTicker != null && activity.currentTimeView != null) {
			activity.progressTicker.startBlinking();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebinding the adapter also runs the one-time needsPlaybackSync check in bindListAdapter.
	 */
	static void startPendingSync(Audio27295 activity) {
		activity.bindListAdapter(activity.getListView());
	}

	/** Puts the list back at the first row and offset that the saved list position holds. */
	static void restoreListScroll(Audio27295 activity) {
		// Reads the same private preferences that savePreferences writes, with 0 for both values
		// when nothing is stored.
		SharedPreferences preferences = activity.getPreferences(MODE_PRIVATE);
		activity.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void onPlaybackReady(Audio27295 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());

		// Any earlier cache pass is cancelled, so only one CacheSyncTask3 runs at a time; its
		// activity field is set before execute.
		if (activity.cacheSyncTask != null) {
			activity.cacheSyncTask.cancel(true);
		}

		activity.cacheSyncTask = new CacheSyncTask3();
		activity.cacheSyncTask.activity = activity;
		activity.cacheSyncTask.execute();
	}

	static void onCacheDisconnected(Audio27295 activity) {
		activity.audioCacheService = null;
	}

	static void clearTrackInfoItem(Audio27295 activity) {
		activity.trackInfoItem = null;
	}

	static void clearTrackInfoTask(Audio27295 activity) {
		activity.trackInfoTask = null;
	}

	static void resetTrackInfoScroll(Audio27295 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Requires the list adapter to be bound, since the item is read from it. The playlist cursor
	 * moves to trackIndex, the service gets this playlist with auto-resume off, and the play
	 * action carries the index. If the playback service is not bound yet, it is bound with the
	 * same intent; otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		ListAdapter adapter = getListAdapter();
		AudioItem item = (AudioItem) adapter.getItem(trackIndex);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent
					.putExtra(
							"fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
							trackIndex);

			startService(intent);
			// Clearing the cached view makes the next updateSeekBar call reload the title from the
			// service's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands newPlaylist to the playback service while keeping the track the service is on. If the
	 * service list differs from this screen's current playlist and is the same playlist as
	 * newPlaylist, the current index is carried over. If it is a different playlist, the method
	 * returns and leaves the service alone. Example: the service list has no current index (-1)
	 * and the service's current item sits at position 5 of newPlaylist, so the lookup by item (or
	 * by URI) finds 5 and newPlaylist.setCurrentIndex(5) runs.
	 */
	void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();

			if (svcPlaylist != null) {
				Playlist.isDebugEnabled();

				if (!svcPlaylist.isIdentical(playlist)) {
					if (svcPlaylist.isSamePlaylist(newPlaylist)) {
						int currentIndex = svcPlaylist.getCurrentIndex();

						// The service's own index is kept only when the item at that index is
						// still the item the service reports as current.
						if (currentIndex == -1 || !AudioItem.isSameItem(
								svcPlaylist.getItem(currentIndex), audioService
										.getCurrentItem())) {
							AudioItem currentItem = audioService
									.getCurrentItem();

							currentIndex = -1;

							if (currentItem != null) {
								currentIndex = newPlaylist
										.indexOf(currentItem);

								if (currentIndex == -1) {
									currentIndex = newPlaylist
											.indexOfUri(currentItem
													.getUri());
								}
							}
						}

						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}

				// The service's player state is copied onto the new list before it replaces the
				// service's list.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				typeName = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives into the saved
	 * instance state.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist shell with this screen's id, modes and owner and places it in the
	 * manager's static current-playlist slot. The EXPAND request then names the four resource
	 * arrays to fill it from, and asks for a save afterwards. The progress spinner stays up until
	 * PLAYLIST_EXPANDED or an expansion error arrives. If the builder returns null, a toast is
	 * shown and the list is rebound to the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio27295_PlaylistManager.class);

		Playlist plist = new PlaylistBuilder(this).setId(PLAYLIST_NAME)
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
				.build();

		if (plist != null) {
			Audio27295_PlaylistManager.setCurrentPlaylist(plist);

			intent
					.putExtra(
							"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio27295_track_files);
			intent
					.putExtra(
							"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio27295_track_titles);
			intent
					.putExtra(
							"fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio27295_track_descriptions);
			intent
					.putExtra(
							"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Audio27295_track_types);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
			intent
					.putExtra(
							"fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);

			startService(intent);

			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			ListView listView = getListView();
			bindListAdapter(listView);
		}
	}

	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF when the key is absent, so the playlist and
	 * service fallbacks apply only when no preferences object is returned. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);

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
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is
	 * stored.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);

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
	 * Records the first visible row and its pixel top, for example row 12 with top -30, so
	 * setSelectionFromTop(12, -30) later restores the same scroll. The player state and current
	 * track are also stored when a playlist exists.
	 */
	private void savePreferences() {
		int index = getListView().getFirstVisiblePosition();

		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist as this screen.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canSetRingtone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing telephony service counts as able to ring; only a PHONE_TYPE_NONE device is
		// refused.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The share text is chosen in order. First comes the service's now-playing text, ignoring the
	 * no_track placeholder, with the item URI appended when shown. Next is the description of the
	 * playlist's current item, and last the app name wrapped in listening_to when the text is
	 * still empty.
	 */
	private Intent createShareIntent() {
		String msg = "";

		if (audioService != null && audioService.hasTrack()) {
			String trackName = audioService.getNowPlayingText();

			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, trackName);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null && item.isUriShown()) {
				if (msg.length() > 0) {
					msg += " ";
				}

				msg += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			msg = buildTrackDescription(playlist.getCurrentItem());
		}

		if (msg.length() == 0) {
			msg = getString(R.string.listening_to, ActionBarHelper
					.getAppName(this, themeStyle));
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

		return sendIntent;
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is only remembered and
	 * replayed there.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	final void updateSeekBar() {
		// Looked up again on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is disabled whenever the service is absent or playing another screen's
			// playlist.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					// -1 from the service means no position is known, so the bar and label show
					// the start; the same -1 rule applies to the duration below.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// While playing, progressUpdater is scheduled 1000 ms later to advance the
					// bar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar
						.setOnSeekBarChangeListener(new ProgressSeekBarListener3(
								this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Drives the blinking of the current-time label through BlinkTask22; the receivers and
	 * showPausedState start and stop it.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkTask22(this));

	Runnable progressUpdater = new ProgressUpdater22(this);

	/**
	 * The manager takes the playlist from its static current-playlist slot, so the slot must be
	 * set before the SAVE request is started.
	 */
	final void savePlaylistToFile() {
		Intent intent = new Intent(
				"fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.SAVE",
				null, this, Audio27295_PlaylistManager.class);

		intent.putExtra(
				"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		Audio27295_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands this playlist to the service and plays its current index (0 without a
			// playlist), with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					intent
							.putExtra(
									"fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
									playlist != null ? playlist
											.getCurrentIndex() : 0);

					intent
							.putExtra(
									"fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",
									0);

					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service moves to the previous track;
				// otherwise only the local cursor moves and the rows are redrawn to show it.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
				// the indicator image.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (getRepeatMode()) {
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the list position set in onCreateContextMenu and the group id selects
	 * the action. For example, a long press on row 2 followed by group 3 runs setAsSound(2,
	 * TYPE_ALARM). Groups 1 to 4 report handled even when their feature flag is off.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();

		if (index != -1) {
			index += listOffset;

			AudioItem audioItem = null;

			switch (item.getGroupId()) {
				case 1 :
					if (ringtoneEnabled) {
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}

					handled = true;
					break;
				case 2 :
					if (notificationEnabled) {
						setAsSound(index,
								RingtoneManager.TYPE_NOTIFICATION);
					}

					handled = true;
					break;
				case 3 :
					if (alarmEnabled) {
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					}

					handled = true;
					break;
				case 4 :
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String msg = buildTrackDescription(audioItem);

								if (msg.length() == 0) {
									msg = getString(R.string.listening_to,
											ActionBarHelper.getAppName(
													this, themeStyle));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast
										.makeText(
												this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					handled = true;
					break;
				case 6 :
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							trackInfoItem = ai;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case 11 :
					if (playlist != null) {
						audioItem = playlist.getItem(index);

						// Downloads are started only for downloadable items that are not live
						// streams. A bound cache service is called directly; otherwise a DOWNLOAD
						// intent starts it, with an AUTOPLAY extra that matches the flag passed in
						// the direct call.
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem
										.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent
										.putExtra(
												"fr.NortaLia.Quran.Audio.extra.FROM_URI",
												audioItem.getUri());

								intent
										.putExtra(
												"fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
												true);

								startService(intent);
							}
						}
					}

					handled = true;
					break;
				case 12 :
					if (playlist != null) {
						audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem
										.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent
										.putExtra(
												"fr.NortaLia.Quran.Audio.extra.FROM_URI",
												audioItem.getUri());

								intent
										.putExtra(
												"fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
												false);

								startService(intent);
							}
						}
					}

					handled = true;
					break;
				case 13 :
					// Cancelling needs the bound cache service; without it the request is dropped
					// but still reported handled.
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioCacheService
									.cancelDownload(audioItem.getUri());
						}
					}

					handled = true;
					break;
				case 14 :
					playTrack(index);
					handled = true;
					break;
				case 15 :
					playTrack(index);
					handled = true;
					break;
				// Pause (16), stop (17) and rewind (18) act only when the row is the current track
				// of the playlist the service is playing.
				case 16 :
					if (audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(index);

						if (playlistPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);

							startService(new Intent(audioService
									.getPauseAction(), null, this, audioService
									.getClass()));
						}
					}
					handled = true;
					break;
				case 17 :
					if (audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(index);

						if (playlistPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 18 :
					if (audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(index);

						if (playlistPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							// Rewinding the playing track seeks to 0 and also resets the cache
							// service's stored position for it; a row that is not playing only has
							// its stored position reset.
							audioService.seekTo(0);

							handled = true;

							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist
										.getItemUri(index), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist
									.getItemUri(index), 0);

							handled = true;
						}

						if (handled) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19 :
					if (playlist != null) {
						audioItem = playlist.getItem(index);

						// Deleting a cached file goes through the bound cache service, or through
						// a DELETE intent when it is not bound.
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem
										.getUri());
							} else {
								Intent intent = new Intent(
										"fr.NortaLia.Quran.Audio.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent
										.putExtra(
												"fr.NortaLia.Quran.Audio.extra.FROM_URI",
												audioItem.getUri());

								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default :
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the controls and the action bar, then restores any saved track-info and progress
	 * state. It then chooses how the playlist appears: if the manager is already loading or
	 * expanding, no new request is made and only a spinner is shown while expanding. An expandable
	 * list is loaded from file, and a plain list is built directly from the resource arrays and
	 * bound at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);

			View controlsView = controlsStub.inflate();

			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) controlsView.findViewById(R.id.track_title);
				if (tv != null) {
					try {
						// An unparseable colour is ignored and the title keeps its layout colour.
						tv.setTextColor(ColorParser.parse("#bebebe"));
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		View indicator = findViewById(R.id.indicator_shuffle_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = findViewById(R.id.indicator_repeat_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			ActionBarHelper.setup(ab, false, homeAsUpHelper
					.shouldUseHomeAsUp(this, LAYOUT));

			ActionBarHelper.applyTheme(this, ab, themeStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio27295_background_image);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved track-info item means a metadata fetch was in progress when the screen was
			// destroyed.
			gettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		needsPlaybackSync = false;

		if (Audio27295_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio27295_track_types,
						R.array.Audio27295_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio27295_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio27295_track_types,
					R.array.Audio27295_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The load uses a max age of 0 while a track-info dialog is pending, and 86400000
				// ms (24 hours) otherwise.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0
						: 86400000L);
			} else {
				playlist = new PlaylistBuilder(this).setId(
						PLAYLIST_NAME).setTracks(this,
						R.array.Audio27295_track_files,
						R.array.Audio27295_track_titles,
						R.array.Audio27295_track_descriptions,
						R.array.Audio27295_track_types).setSource(
						PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(
						getRepeatMode()).setOwner(getClass().getName()).build();

				bindListAdapter(listView);
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		ActivityHelper.setup(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem item;
		// Only the group id says which action was chosen; the item id stays the raw list position,
		// and listOffset is added again when the item is selected.
		int position = info.position + listOffset;

		// An invalid position adds no items and no header.
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices where canSetRingtone allows it.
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

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO_ID :
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(
						R.layout.audio_track_info, null);

				// The OK button and a cancel both go through listeners that reset the dialog's
				// showing state.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(
								trackInfoView).setPositiveButton(
								android.R.string.ok,
								new ResetPlayingFlagOnClick(this))
						.setOnCancelListener(
								new ResetPlayingFlagOnCancel(this));

				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO :
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new CancelTaskOnCancel(this));
				dialog = progressDialog;
				break;
			case DIALOG_ABOUT_ID :
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			default :
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			com.actionbarsherlock.view.MenuItem item = menu
					.findItem(R.id.share);

			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it reflects the track
					// playing at that moment.
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable playlists; a spinner requested earlier is
		// shown now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTicker != null) {
			progressTicker.stopBlinking();
		}

		/* Be sure to abort the track info task (if any) */
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		/* Don't hold on to the pending track info item */
		trackInfoItem = null;

		this.audioService = null;

		/* Be sure any background image is dereferenced */
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Negative indices are ignored; the tapped track starts playing through playTrack.
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.stop :
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				break;
			case R.id.refresh :
				savePreferences();
				expandPlaylist();
				break;
			case R.id.share :
				startActivity(createShareIntent());
				break;
			// Shuffle menu items apply the mode but still report unhandled, so ActionBarHelper and
			// the superclass also see them.
			case R.id.shuffle_mode_on :
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off :
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Without a playlist, the repeat items change nothing and fall through to the other
			// handlers.
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			default :
				handled = false;
		}

		// A false result from this switch gives ActionBarHelper and then the superclass a chance
		// to handle the item.
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// Saving on every pause means the list position survives even if the screen is later
		// killed.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID) {
			// Each metadata field shows its heading, line and text only when non-empty; otherwise
			// all three are hidden. The title alone falls back to the track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView
								.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);

				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its text.
							scrollView
									.post(new ScrollToLinePosition(this, scrollView));

						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				// The fetcher depends on the item type: live streams use RemoteInfoTask on the
				// URI, assets use MetadataLoadTask on the asset file under the playlist folder,
				// and other items use MetadataLoader on the URI.
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;

					StreamMetadataListener2 listener = new StreamMetadataListener2(this, item);

					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(item.getUri());
				} else {
					trackInfoItem = item;

					TrackInfoListener22 listener = new TrackInfoListener22(this,
							item);

					if (item.isAsset()) {
						MetadataLoadTask loadTask = new MetadataLoadTask(listener);

						trackInfoTask = loadTask;

						try {
							String filename = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;

							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							loadTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable22(this, item));
							}
						}
					} else {
						MetadataLoader loader = new MetadataLoader(listener);

						trackInfoTask = loader;
						loader.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, an error toast is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new TrackInfoErrorToast2(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuItem item = menu
				.findItem(R.id.shuffle_mode);

		if (item != null) {
			com.actionbarsherlock.view.SubMenu subMenu = item
					.getSubMenu();

			if (subMenu != null) {
				// Checks the submenu entries that match the stored shuffle and repeat modes each
				// time the menu opens.
				int modeItemId = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				com.actionbarsherlock.view.MenuItem modeItem = subMenu
						.findItem(modeItemId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			com.actionbarsherlock.view.SubMenu subMenu = item
					.getSubMenu();

			if (subMenu != null) {
				int modeItemId;

				switch (getRepeatMode()) {
					case OFF :
						modeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						modeItemId = R.id.repeat_mode_all;
						break;
					default :
						modeItemId = R.id.repeat_mode_off;
						break;
				}

				com.actionbarsherlock.view.MenuItem modeItem = subMenu
						.findItem(modeItemId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, the manager's status decides the reload: EXPANDED
		// expands again, SAVED reloads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Audio27295_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// Kept until onResume, which applies it once the list view is ready.
		listState = state.getParcelable("listState");
	}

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
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		// Saved so onCreate can tell that a track-info fetch was under way.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			// The dialog's scroll offset is read only while it is showing; otherwise the last
			// value saved stays.
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);

		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound at most once until onStop clears the flags; the
		// PlaybackServiceConnection22 callback completes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent(
					"fr.NortaLia.Quran.Audio.audio.action.START",
					null, this, AudioService.class);

			intent
					.putExtra(
							"fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",
							0);

			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if it is not already held, and onStop
		// unregisters it and clears the field again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio27295$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			filter
					.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio27295$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter
					.addAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio27295$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the bar starts disabled until a later call finds
		// the service.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable
				&& !Audio27295_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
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

		// Cached views are dropped so setTrackTitle and updateSeekBar look them up again on the
		// next start.
		trackTitleView = null;
		seekBar = null;

		hideProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
