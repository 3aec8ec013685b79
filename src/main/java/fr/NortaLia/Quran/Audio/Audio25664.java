/*
 * Screen that lists one fixed set of tracks, described by four resource arrays, and drives a bound
 * playback service and cache service through start intents. In onCreate the list is either built
 * straight from the arrays or requested from Audio25664_PlaylistManager, whose broadcasts land in
 * the playlist receiver and swap in the result through the manager's static current playlist.
 * onStart binds both services and registers the three receivers, and onStop reverses each step,
 * saving the list first when it is expandable. Shuffle and repeat choices live in a shared
 * preferences file, while list scroll and player state go to the activity's own preferences.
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

public class Audio25664 extends SherlockListActivity
		implements View.OnClickListener {

	/**
	 * Returned by both isContinuousPlay and getContinuousPlay; nothing in this class assigns it
	 * after initialisation.
	 */
	private static boolean continuousPlay = true;

	/**
	 * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; list scroll and
	 * player state go instead to getPreferences, a separate file.
	 */
	private final String AudioPreferences
			= "fr.NortaLia.Quran.Audio.AudioActivity";

	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved under
	 * STATUS_TEXT and compared with the no_track string by the service receiver.
	 */
	String statusText;

	/**
	 * -1 until onCreate asks ActionBarHelper for the theme; also used to get the app name for
	 * share text.
	 */
	int themeId = -1;

	private BackgroundLoadTask loadTask;

	/**
	 * Id put on each playlist this screen builds, in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Audio25664/playlist_247539_62321_25664";
	/**
	 * Array resources describing the tracks; onCreate passes them to the builder or to
	 * Playlist.isExpandable, and expandPlaylist sends their ids to the manager.
	 */
	private static final int PLAYLIST_FILES = fr.NortaLia.Quran.Audio.R.array.Audio25664_track_files;
	private static final int PLAYLIST_TITLES = fr.NortaLia.Quran.Audio.R.array.Audio25664_track_titles;
	private static final int PLAYLIST_DESCRIPTIONS = fr.NortaLia.Quran.Audio.R.array.Audio25664_track_descriptions;
	private static final int PLAYLIST_TYPES = fr.NortaLia.Quran.Audio.R.array.Audio25664_track_types;
	/**
	 * File the manager loads from and saves to; every intent this screen sends to the manager
	 * carries it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio25664_playlist.json";

	/**
	 * Broadcasts from the manager; the same strings are matched in the playlist receiver and
	 * registered in onStart.
	 */
	private static final String PLAYLIST_LOADED_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.ERROR";

	/**
	 * Actions of the intents started on the manager by loadPlaylist, savePlaylist and
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_LOAD_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_SAVE_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_EXPAND_ACTION
			= "fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.EXPAND";

	private Audio25664$PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set from Playlist.isExpandable; when true the list goes through the manager, is reloaded in
	 * onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable lists and restored from
	 * instance state.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Spinner request made while refreshItem was still null; onCreateOptionsMenu replays it once
	 * the item exists.
	 */
	private boolean progressPending;

	/**
	 * List shown in the rows and handed to the service; the playlist receiver replaces it with
	 * each loaded or expanded list.
	 */
	Playlist playlist;
	PlaylistLoadTask pendingTask;
	/**
	 * While true, the next refreshList that finds both a list and a service may start track 0 and
	 * then clears it.
	 */
	boolean needsSync;

	/**
	 * List scroll taken in onRestoreInstanceState and applied once, then cleared, in onResume.
	 */
	private Parcelable listState;

	AudioCacheService audioCacheService;
	/**
	 * Marks the cache connection as bound: onStart binds only while it is false, and onStop
	 * unbinds and clears it.
	 */
	boolean cacheFlag;

	/**
	 * Null until the connection delivers the service and again after onDestroy; most uses check it
	 * first.
	 */
	AudioService audioService;

	private Audio25664$AudioServiceReceiver audioReceiver;

	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private Audio25664$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so each mode change updates one toast's text rather than
	 * creating another.
	 */
	private Toast statusToast = null;

	/**
	 * True while the audio connection is bound; onStop clears this and serviceBindRequested after
	 * unbinding.
	 */
	boolean serviceBound = false;
	/**
	 * Set as soon as a bind is started in onStart or playTrack, so the other path does not bind a
	 * second time before the connection reports back.
	 */
	private boolean serviceBindRequested = false;

	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;

	private View trackInfoView;
	/**
	 * Track-info dialog state; the showing flag, the item when present and the text fields are
	 * written to instance state and read back in onCreate.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState only while
	 * the dialog shows.
	 */
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	private TextView trackTitleView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Each connection object is created once per screen and reused for every bind and unbind, as
	 * unbindService needs the same object that was bound.
	 */
	private ServiceConnection audioConnection
			= new Audio25664ServiceConnection(this);

	private ServiceConnection cacheConnection
			= new Audio25664CacheConnection(this);

	/**
	 * These flags gate the context menu entries and actions for ringtone, notification, alarm and
	 * share, and the share menu item; nothing in this class changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from onPrepareDialog run
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Drives the blinking time label through the blink runnable; started on pause and stopped on
	 * preparing, play, stop and onDestroy.
	 */
	ProgressTicker progressTimer
			= new ProgressTicker(new Audio25664CursorBlinkRunnable(this));

	/**
	 * Posted on the seek bar one second after updateSeekBar while the service plays.
	 */
	Runnable progressUpdater
			= new Audio25664ProgressUpdateRunnable(this);

	/**
	 * Added to list positions to get playlist indexes; nothing in this class assigns it, so it
	 * stays 0 and a row position is the track index.
	 */
	private int listOffset;

	/**
	 * Bundle keys for instance state; LISTSTATE is read in onRestoreInstanceState, the rest in
	 * onCreate.
	 */
	private static final String LISTSTATE = "listState";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String STATUS_TEXT = "StatusText";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Also used by the service receiver to format position broadcasts.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Builds the label for one item: the title followed by a parenthesised list of album, artist
	 * and year that skips empty parts, then the uri when the item shows it; without a title the
	 * uri alone is used. For title T, album A, no artist and year Y the label is T (A, Y). The
	 * result is inserted into the listening_to string, and a null item inserts an empty string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String prefix = "";
		if (item != null) {
			String temp;
			temp = "";
			String title = item.getTitle();
			String album;
			String artist;
			String year;

			if (title != null && title.length() > 0) {
				album = item.getAlbum();
				artist = item.getArtist();
				year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isUriShown()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				temp = item.getUri();
				if (temp != null && temp.length() > 0) {
					title = item.getUri();
				} else {
					title = "";
				}
			}

			prefix = getString(
					fr.NortaLia.Quran.Audio.R.string.listening_to, title);
		} else {
			prefix = getString(
					fr.NortaLia.Quran.Audio.R.string.listening_to, "");
		}

		return prefix;
	}

	/**
	 * Checks run in order: external storage mounted, a list present, a valid index with an item,
	 * not a live stream, and for the ringtone type a phone radio. Each failure shows its own long
	 * toast; only when all pass is SetRingtoneService started with the item, the list folder and
	 * the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				// An invalid index leaves item null and leads to the could-not-get-item toast
				// rather than an exception.
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(
								this, getString(
										fr.NortaLia.Quran.Audio.R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this, fr.NortaLia.Quran.Audio.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.getFolder());
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							fr.NortaLia.Quran.Audio.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this, fr.NortaLia.Quran.Audio.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							fr.NortaLia.Quran.Audio.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved list from PLAYLIST_FILENAME, passing maxAge in
	 * milliseconds; onCreate passes 86400000 (24 hours) or 0, onRestart 86400000. The playlist
	 * receiver's loaded and not-loaded branches handle the outcome.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				PLAYLIST_LOAD_ACTION, null, Audio25664.this,
				Audio25664_PlaylistManager.class);
		intent.putExtra(
				"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Shows this.playlist: the first call creates the PlaylistAdapter, later calls swap the list
	 * into the existing adapter, which must be a PlaylistAdapter. Scroll then returns to the row
	 * and offset savePlaybackState stored. A null listView skips everything, including the sync
	 * step.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
						this, this.playlist,
						fr.NortaLia.Quran.Audio.R.layout.audio_list_row_audio25664));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			// The stored position is applied through getListView, not through the listView
			// argument.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// needsSync stays true while the list or the service is missing, so a later call, such
			// as through startPendingSync, can finish it.
			if (this.needsSync) {
				if (this.playlist != null
						&& this.audioService != null) {
					boolean matches = this.playlist.isSamePlaylist(
							this.audioService.getPlaylist());
					// Track 0 is started when the service asks for auto-play, or when it is stopped on a
					// list that does not match this one.
					if (!this.audioService.shouldAutoPlay()) {
						if (this.audioService.isStopped()) {
							if (!matches) {
								playTrack(0);
							}
						}
					} else {
						playTrack(0);
					}
					this.needsSync = false;
				}
			}
		}
	}

	/**
	 * Lets the receivers reach the private refreshList.
	 */
	static void refreshPlaylistView(Audio25664 activity, ListView listView) {
		activity.refreshList(listView);
	}

	/**
	 * Unknown modes fall back to the shuffle-off icon; a layout without the indicator is skipped.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator
				= (ImageView) findViewById(fr.NortaLia.Quran.Audio.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									fr.NortaLia.Quran.Audio.R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									fr.NortaLia.Quran.Audio.R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									fr.NortaLia.Quran.Audio.R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the screen's list, shuffling it for SHUFFLE, then to the service's list,
	 * then updates the icon, stores the name under PLAYLIST_MODE so getShuffleMode returns it, and
	 * shows the message when non-empty. Menu callers pass null and get no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode,
	                             String message) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		final Playlist audioServicePlaylist;
		if (this.audioService != null) {
			audioServicePlaylist = this.audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(playlistMode);
			// When both references are the same list it has already been shuffled above, so
			// hasSameOrder prevents a second shuffle. With no activity playlist, the service list is
			// always shuffled.
			if (playlistMode == PlaylistMode.SHUFFLE
					&& (this.playlist == null
					? true
					: !audioServicePlaylist.hasSameOrder(this.playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs
				= getSharedPreferences(AudioPreferences, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator
				= (ImageView) findViewById(fr.NortaLia.Quran.Audio.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									fr.NortaLia.Quran.Audio.R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									fr.NortaLia.Quran.Audio.R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									fr.NortaLia.Quran.Audio.R.drawable.ic_indicator_repeat_all));
					break;

				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									fr.NortaLia.Quran.Audio.R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the screen's list, each when present, updates the icon
	 * and stores the name under REPEAT_MODE, which getRepeatMode reads back; unlike
	 * setPlaylistMode nothing is reordered.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs
				= getSharedPreferences(AudioPreferences, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Null or empty messages show nothing; the toast is created on first use with LENGTH_SHORT and
	 * only its text changes afterwards.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and this screen's list is the service's; in
	 * every other case the play button shows. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThisPlaylist = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(
					fr.NortaLia.Quran.Audio.R.id.play);
		}
		if (this.playButton != null) {
			if (isPlayingThisPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(
					fr.NortaLia.Quran.Audio.R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayingThisPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for that uri.
	 */
	static boolean isCached(Audio25664 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Moves the list cursor to trackIndex, hands the list to the service and starts the service's
	 * play action with TRACK_INDEX. The item comes from the list adapter, so refreshList must have
	 * installed it. A null item or an unbound service stops after the cursor move.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item
				= (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.refresh();
			this.audioService.setAutoResume(false);

			Intent intent = new Intent(
					this.audioService.getPlayAction(), null,
					Audio25664.this, this.audioService.getClass());
			intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);

			// Dropping the cached title view makes updateSeekBar, which sets the title only while
			// this field is null, refresh the title for the new track.
			this.trackTitleView = null;

			// Starting a track while unbound also binds, with serviceBindRequested keeping onStart
			// from binding again; when bound, the seek bar is refreshed right away.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				bindService(intent, this.audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track if it is the same list.
	static void syncServicePlaylist(Audio25664 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.isDebugEnabled();
				// The playlist receiver passes activity.playlist itself, so this compares the
				// service's list with the one being handed over; an identical list skips index
				// recovery and only copies the player state.
				if (!oldPlaylist.isIdentical(activity.playlist)) {
					// For a different playlist the method returns here: the service keeps its own
					// list and the new one is not handed over.
					if (!oldPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Recovers which entry the service is playing: the old index is trusted only
					// if it still points at the service's current item, otherwise the new list is
					// searched by item, then by uri. If the service plays the entry at old index 4
					// and the new list has it at 2, the index becomes 2.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameItem(
							oldPlaylist.getItem(currentIndex),
							activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// A search that found nothing gives -1, which is not a valid index, so the new
					// list keeps its own current index.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.setPlayerState(activity.audioService.getState());
			}
			// With no list in the service yet, the new list is handed over with no checks.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}

	static void showPlayPauseButtons(Audio25664 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(
					fr.NortaLia.Quran.Audio.R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Maps the three RingtoneManager types to names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(fr.NortaLia.Quran.Audio.R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(fr.NortaLia.Quran.Audio.R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(fr.NortaLia.Quran.Audio.R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return typeName;
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(
					fr.NortaLia.Quran.Audio.R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	static AudioItem clearTrackInfoItem(Audio25664 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	/**
	 * statusText is updated before the view lookup, so the text survives in instance state even
	 * when the layout has no title view.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(
					fr.NortaLia.Quran.Audio.R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	static int resetTrackInfoScroll(Audio25664 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Registers a freshly built list with the stored modes as the manager's current playlist, then
	 * asks the manager to expand it from the four resource arrays and save afterwards, and shows
	 * the spinner. The playlist receiver's expanded branch picks the result up and hides the
	 * spinner. If the builder returns null, a toast is shown and the current list is redrawn.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				PLAYLIST_EXPAND_ACTION, null,
				getApplicationContext(),
				Audio25664_PlaylistManager.class);

		final Playlist tempPlaylist = new PlaylistBuilder(this)
				.setId(PLAYLIST_NAME).setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (tempPlaylist != null) {
			// The intent carries only resource ids and the file name; the list itself is passed
			// through this static slot, so it is set before startService.
			Audio25664_PlaylistManager.setCurrentPlaylist(tempPlaylist);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
					PLAYLIST_FILES);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
					PLAYLIST_TITLES);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					PLAYLIST_DESCRIPTIONS);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					PLAYLIST_TYPES);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
			intent.putExtra(
					"fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);

			showProgressAction();
		} else {
			Toast.makeText(this,
					fr.NortaLia.Quran.Audio.R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	static TrackInfoTask clearTrackInfoTask(Audio25664 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * The stored REPEAT_MODE wins, with OFF's name as default, so the fallbacks to the list, the
	 * service and OFF apply only when prefs is null. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs
				= getSharedPreferences(AudioPreferences, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;

		SharedPreferences prefs
				= getSharedPreferences(AudioPreferences, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its top offset, read back by refreshList and
	 * restoreListScroll, plus the list's player state and current index when a list exists. If row
	 * 12 is first and scrolled 30 px up, listIndex is 12 and listTop is -30; an empty list stores
	 * top 0.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int top;
		if (child == null) {
			top = 0;
		} else {
			top = child.getTop();
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (this.playlist != null) {
					editor.putString("playerState",
							this.playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	static void showCurrentTime(Audio25664 activity, String currentTime) {
		activity.setCurrentTime(currentTime);
	}

	/**
	 * True only when the service is bound and holds a list that isSamePlaylist accepts as this
	 * one; the service receiver ignores broadcasts while it is false.
	 */
	final boolean isPlayingPlaylist() {
		return (this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Both steps are skipped while currentTimeView is still null; setCurrentTime is where it gets
	 * looked up.
	 */
	static void stopTimeBlink(Audio25664 activity) {
		if (activity.progressTimer != null && activity.currentTimeView != null) {
			activity.progressTimer.stopBlinking();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager is treated as having phone service; otherwise only
	 * PHONE_TYPE_NONE counts as none. Used to hide the ringtone entry and to refuse ringtones.
	 */
	private boolean hasPhoneService() {
		boolean validService;
		TelephonyManager manager
				= (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager == null) {
			validService = true;
		} else {
			validService
					= (manager.getPhoneType()
					!= TelephonyManager.PHONE_TYPE_NONE);
		}
		return validService;
	}

	/**
	 * Share text, in order of preference: the service's now-playing text inside listening_to,
	 * unless empty or the no_track string, plus the current item's uri when shown; else the label
	 * of the list's current item; else listening_to with the app name. The intent is a plain-text
	 * SEND.
	 */
	private Intent createShareIntent() {
		String stringToShare = "";
		if (this.audioService != null
				&& this.audioService.hasTrack()) {
			String currentTitle = this.audioService.getNowPlayingText();
			if (currentTitle != null
					&& currentTitle.length() > 0
					&& !currentTitle.equals(getString(
					fr.NortaLia.Quran.Audio.R.string.no_track))) {
				String extra = currentTitle;
				stringToShare = getString(
						fr.NortaLia.Quran.Audio.R.string.listening_to, extra);
			}
			AudioItem currentItem = this.audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.isUriShown()) {
					if (stringToShare.length() > 0) {
						stringToShare += " ";
					}
					stringToShare += currentItem.getUri();
				}
			}
		} else if (this.playlist != null
				&& this.playlist.getCurrentIndex() != -1) {
			// Reached only when the service is unbound or has no track and the list has a current
			// index.
			AudioItem currentItem = this.playlist.getCurrentItem();
			stringToShare = buildTrackLabel(currentItem);
		}
		if (stringToShare.length() == 0) {
			stringToShare = getString(fr.NortaLia.Quran.Audio.R.string.listening_to,
					ActionBarHelper.getAppName(
							this, this.themeId));
		}

		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.TEXT", stringToShare);

		return intent;
	}

	/**
	 * Without a refresh item yet, the request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void showProgressAction() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(
					fr.NortaLia.Quran.Audio.R.layout.actionbar_indeterminate_progress);

			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	/**
	 * Looks the seek bar up if needed, since onStop clears the field.
	 */
	static void resetProgress(Audio25664 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(
					fr.NortaLia.Quran.Audio.R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	/**
	 * Clears a pending request too, so a later menu creation shows no spinner.
	 */
	final void hideProgressAction() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		this.progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call, as onStop clears the field. The bar is enabled
	 * only while this screen's list is the service's; then its max is the track duration and its
	 * progress the position, with -1 for either shown as 0:00.
	 */
	final void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(
				fr.NortaLia.Quran.Audio.R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null
					&& isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int currentPosition = this.audioService.getPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// The progress updater is posted only while playing, so a paused track keeps
					// its last position on screen.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener object is set on every call.
				this.seekBar.setOnSeekBarChangeListener(
						new Audio25664SeekBarListener(this));
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent names only the file; the list reaches the manager through setCurrentPlaylist, set
	 * before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null,
				this, Audio25664_PlaylistManager.class);
		intent.putExtra(
				"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio25664_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	static void startTimeBlink(Audio25664 activity) {
		if (activity.progressTimer != null) {
			activity.progressTimer.startBlinking();
		}
	}

	/**
	 * Reads the stored modes, not the list's, so the icons match what getShuffleMode and
	 * getRepeatMode return.
	 */
	static void updateModeIndicators(Audio25664 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio25664 activity) {
		activity.playTrack(0);
	}

	static boolean clearNeedsSync(Audio25664 activity) {
		activity.needsSync = false;
		return false;
	}

	static PlaylistLoadTask clearPendingTask(Audio25664 activity) {
		activity.pendingTask = null;
		return null;
	}

	/** The screen's option flag, handed to the playback service on connect. */
	static boolean isContinuousPlay() {
		return continuousPlay;
	}

	/**
	 * Same value as isContinuousPlay.
	 */
	static boolean getContinuousPlay() {
		return continuousPlay;
	}

	/** On connect to a paused service, the time label blinks as it does after a pause. */
	static void showPausedState(Audio25664 activity) {
		if (activity.progressTimer != null && activity.currentTimeView != null) {
			activity.progressTimer.startBlinking();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs refreshList again so a pending needsSync can finish once the service is present.
	 */
	static void startPendingSync(Audio25664 activity) {
		activity.refreshList(activity.getListView());
	}

	/** Puts the list back at the first row and offset that savePlaybackState stored. */
	static void restoreListScroll(Audio25664 activity) {
		SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
		activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void onServiceReady(Audio25664 activity) {
		updateModeIndicators(activity);
		// Must be called with audioService set, as it is read here without a null check.
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());
		// Any running cache pass is cancelled first, so only the newest one runs; owner is
		// assigned before execute starts the task.
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
		}
		activity.loadTask = new BackgroundLoadTask();
		activity.loadTask.owner = activity;
		activity.loadTask.execute();
	}

	/**
	 * Only the reference is dropped; cacheFlag is left for onStop to clear.
	 */
	static void onCacheDisconnected(Audio25664 activity) {
		activity.audioCacheService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the screen.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the list to the service and starts it at the list's current index, 0 when there
	 * is no list, with PLAYER_TYPE 0; pause and stop need a bound service. Prev and next go to the
	 * service only when it plays this list; otherwise they just move the list cursor and redraw
	 * the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == fr.NortaLia.Quran.Audio.R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.refresh();

					Intent intent = new Intent(
							this.audioService.getPlayAction(),
							null, Audio25664.this,
							this.audioService.getClass());
					int index = 0;
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
							index);
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == fr.NortaLia.Quran.Audio.R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getPauseAction(), null,
							Audio25664.this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == fr.NortaLia.Quran.Audio.R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getStopAction(), null,
							Audio25664.this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == fr.NortaLia.Quran.Audio.R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getPreviousAction(),
							null, Audio25664.this,
							this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					BaseAdapter adapter
							= (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							fr.NortaLia.Quran.Audio.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == fr.NortaLia.Quran.Audio.R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getNextAction(), null,
							Audio25664.this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter
							= (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							fr.NortaLia.Quran.Audio.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == fr.NortaLia.Quran.Audio.R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
				// for each.
				PlaylistMode shuffleMode = getShuffleMode();
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(
									fr.NortaLia.Quran.Audio.R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(
									fr.NortaLia.Quran.Audio.R.string.audio_shuffle_is_off));
				}
			} else if (id == fr.NortaLia.Quran.Audio.R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its toast.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(
										fr.NortaLia.Quran.Audio.R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(
										fr.NortaLia.Quran.Audio.R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(
										fr.NortaLia.Quran.Audio.R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Menu items carry the row position as item id and the action as group id, as
	 * onCreateContextMenu adds them; trackIndex adds listOffset. Any matched group counts as
	 * handled even when a flag refused the action, so super only sees unmatched groups or position
	 * -1.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		boolean handled = false;
		int position = aItem.getItemId();
		if (position != -1) {
			int trackIndex = this.listOffset + position;
			switch (aItem.getGroupId()) {
				case 1:
					if (this.ringtoneAllowed) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;

				case 2:
					if (this.notificationAllowed) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;

				case 3:
					if (this.alarmAllowed) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;

				// Share sends the item's label as plain text, falling back to listening_to with
				// the app name when the label is empty.
				case 4:
					if (this.shareAllowed) {
						Intent intent;
						if (this.playlist != null) {
							AudioItem playlistItem = this.playlist.getItem(
									trackIndex);
							if (playlistItem != null) {
								String label = buildTrackLabel(playlistItem);
								if (label.length() == 0) {
									label = getString(fr.NortaLia.Quran.Audio.R.string.listening_to,
											ActionBarHelper.getAppName(this, this.themeId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", label);
							} else {
								Toast.makeText(this,
										fr.NortaLia.Quran.Audio.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this,
									fr.NortaLia.Quran.Audio.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;

				// Stores the item and opens dialog 3, whose onPrepareDialog starts the metadata
				// load for it.
				case 6:
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(
								trackIndex);
						if (playlistItem != null) {
							playlistItem.getSource().isLiveStream();
							this.trackInfoItem = playlistItem;
							showDialog(3);
						}
					}
					handled = true;
					break;

				// Groups 12 and 11 download downloadable items that are not live streams, 11 with
				// autoplay; a bound cache service is called directly, otherwise the same request
				// goes to AudioCacheService as a DOWNLOAD intent.
				case 12:
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(
								trackIndex);
						if (playlistItem != null
								&& playlistItem.isDownloadable()
								&& !playlistItem.getSource().isLiveStream()) {
							if (Audio25664.this.audioCacheService != null) {
								Audio25664.this.audioCacheService.startDownload(
										playlistItem.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"fr.NortaLia.Quran.Audio.extra.FROM_URI",
										playlistItem.getUri());
								intent.putExtra(
										"fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 11:
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(
								trackIndex);
						if (playlistItem != null
								&& playlistItem.isDownloadable()
								&& !playlistItem.getSource().isLiveStream()) {
							if (Audio25664.this.audioCacheService != null) {
								Audio25664.this.audioCacheService.startDownload(
										playlistItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"fr.NortaLia.Quran.Audio.extra.FROM_URI",
										playlistItem.getUri());
								intent.putExtra(
										"fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the bound cache service; while it is unbound nothing happens.
				case 13:
					if (this.playlist != null
							&& Audio25664.this.audioCacheService
							!= null) {
						AudioItem playlistItem = this.playlist.getItem(
								trackIndex);
						if (playlistItem != null) {
							Audio25664.this.audioCacheService.cancelDownload(
									playlistItem.getUri());
						}
					}
					handled = true;
					break;

				case 14:
					playTrack(trackIndex);
					handled = true;
					break;

				case 15:
					playTrack(trackIndex);
					handled = true;
					break;

				// Pause and stop act only when the row is the current track of the list the
				// service holds.
				case 16:
					if (this.audioService != null
							&& this.playlist != null) {
						boolean isCurrent
								= (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(trackIndex));
						if (isCurrent) {
							this.audioService.refresh();
							this.audioService.setAutoResume(false);

							Intent intent = new Intent(
									this.audioService.getPauseAction(),
									null, Audio25664.this,
									this.audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 17:
					if (this.audioService != null
							&& this.playlist != null) {
						boolean isCurrent
								= (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(trackIndex));
						if (isCurrent) {
							this.audioService.refresh();
							this.audioService.setAutoResume(false);

							Intent intent = new Intent(
									this.audioService.getStopAction(),
									null, Audio25664.this,
									this.audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				// Resets the saved playback position of the item to 0. For the current track it also
				// rewinds playback first. The rows are redrawn only when something changed.
				case 18:
					boolean adapterNeedsUpdate = false;
					if (this.audioService != null
							&& this.playlist != null) {
						boolean isCurrent
								= (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(trackIndex));
						if (isCurrent) {
							this.audioService.refresh();
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (Audio25664.this.audioCacheService
									!= null) {
								Audio25664.this.audioCacheService.setPlaybackPosition(
										this.playlist.getItemUri(trackIndex),
										0);
							}
							adapterNeedsUpdate = true;
						} else {
							if (Audio25664.this.audioCacheService
									!= null) {
								Audio25664.this.audioCacheService.setPlaybackPosition(
										this.playlist.getItemUri(trackIndex),
										0);
								adapterNeedsUpdate = true;
							}
						}
						if (adapterNeedsUpdate) {
							BaseAdapter adapter
									= (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Deletes through the bound cache service, or through a DELETE intent when it is
				// unbound.
				case 19:
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(
								trackIndex);
						if (playlistItem != null) {
							if (Audio25664.this.audioCacheService
									!= null) {
								Audio25664.this.audioCacheService.deleteFile(
										playlistItem.getUri());
							} else {
								Intent intent = new Intent(
										"fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"fr.NortaLia.Quran.Audio.extra.FROM_URI",
										playlistItem.getUri());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(aItem);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons, applies the theme and restores saved dialog and
	 * title state, then obtains the list. When the manager is idle, an expandable list is
	 * requested through it and a fixed one is built from the arrays and shown at once; when the
	 * manager is busy, no new request is made and its result comes through the playlist receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(fr.NortaLia.Quran.Audio.R.layout.audio_list);

		ViewStub controls
				= (ViewStub) findViewById(fr.NortaLia.Quran.Audio.R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(fr.NortaLia.Quran.Audio.R.layout.music_controls);
			// NO_ID keeps the inflated layout's own ids, so the controls below are found by their
			// usual ids.
			controls.setInflatedId(View.NO_ID);
			View inflatedView = controls.inflate();
			if (inflatedView == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) inflatedView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.track_title);
				if (tv != null) {
					try {
						tv.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color.
					}
				}
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(
					fr.NortaLia.Quran.Audio.R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(
					fr.NortaLia.Quran.Audio.R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(
				fr.NortaLia.Quran.Audio.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(
				fr.NortaLia.Quran.Audio.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleBox
				= findViewById(fr.NortaLia.Quran.Audio.R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox
				= findViewById(fr.NortaLia.Quran.Audio.R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(
					actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));

			ActionBarHelper.applyTheme(this, actionBar, this.themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		this.backgroundView = (ImageView) findViewById(
				fr.NortaLia.Quran.Audio.R.id.background_image);
		if (this.backgroundView != null) {
			ImageLoader.loadImage(this.backgroundView, getResources(),
					fr.NortaLia.Quran.Audio.R.drawable.audio25664_background_image);
		}

		// Restores what onSaveInstanceState wrote except the list scroll, which
		// onRestoreInstanceState reads.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(
					SHOWING_TRACK_INFO);
			this.trackInfoItem = savedInstanceState.getParcelable(
					GETTING_TRACK_INFO);
			this.trackInfoTitle = savedInstanceState.getString(
					TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(
					TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(
					TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(
					TRACK_INFO_YEAR);
			this.trackInfoShoutcast
					= savedInstanceState.getString(
					TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription
					= savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressPending
					= savedInstanceState.getBoolean(START_PROGRESS);

			this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		// Each new screen starts without a pending sync.
		this.needsSync = false;

		if (!Audio25664_PlaylistManager.isLoadingOrExpanding(
				this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this, PLAYLIST_TYPES, PLAYLIST_FILES);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// When a track-info dialog or request was saved, maxAge drops from 86400000 ms (24
				// hours) to 0.
				final boolean loadImmediately
						= this.showingTrackInfo || this.trackInfoItem != null;
				long maxAge = 86400000L;
				if (loadImmediately) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				this.playlist = new PlaylistBuilder(this)
						.setId(PLAYLIST_NAME)
						.setTracks(this, PLAYLIST_FILES, PLAYLIST_TITLES,
								PLAYLIST_DESCRIPTIONS, PLAYLIST_TYPES)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				refreshList(list);
			}
		} else {
			// Only a fresh start computes expandability here; after recreation the saved flags
			// stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this, PLAYLIST_TYPES, PLAYLIST_FILES);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio25664_PlaylistManager.isExpanding(
					this)) {
				showProgressAction();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		ActivityHelper.setup(this);

		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
	}

	/**
	 * Adds entries only for a valid track index; each carries the row position as id and the
	 * action as group, decoded in onContextItemSelected. Track info is offered only when the item
	 * exists, and ringtone only with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo aInfo
				= (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = aInfo.position + this.listOffset;

		if (this.playlist != null
				&& this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, aInfo.position,
						0, fr.NortaLia.Quran.Audio.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						fr.NortaLia.Quran.Audio.R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && hasPhoneService()) {
				menu.add(1, aInfo.position,
						0, fr.NortaLia.Quran.Audio.R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(2, aInfo.position,
						0, fr.NortaLia.Quran.Audio.R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(3, aInfo.position,
						0, fr.NortaLia.Quran.Audio.R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(4, aInfo.position,
						0, fr.NortaLia.Quran.Audio.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 shows the fetched info and keeps its view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; dialog 3 is the spinner shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
				break;

			case 2:
				LayoutInflater factory
						= LayoutInflater.from(Audio25664.this);
				this.trackInfoView = factory.inflate(
						fr.NortaLia.Quran.Audio.R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(Audio25664.this)
						.setTitle(fr.NortaLia.Quran.Audio.R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new Audio25664TrackInfoOkListener(this))
						.setOnCancelListener(
								new Audio25664TrackInfoCancelListener(this))
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(
						fr.NortaLia.Quran.Audio.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new Audio25664ProgressCancelListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so its text reflects the track at menu
	 * creation. The refresh item is kept only when needRefresh is set, and a spinner requested
	 * earlier is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(fr.NortaLia.Quran.Audio.R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(fr.NortaLia.Quran.Audio.R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(fr.NortaLia.Quran.Audio.R.id.share);
		}

		inflater.inflate(fr.NortaLia.Quran.Audio.R.menu.default_options_menu,
				menu);

		if (this.needRefresh) {
			this.refreshItem = menu.findItem(
					fr.NortaLia.Quran.Audio.R.id.refresh);
			if (this.progressPending) {
				showProgressAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(fr.NortaLia.Quran.Audio.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blinking, cancels a running info task and drops references to the service, the
	 * info item and the background drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTimer != null) {
			progressTimer.stopBlinking();
		}

		AudioService oldService = this.audioService;

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;

		if (this.backgroundView != null) {
			this.backgroundView.setImageDrawable(null);
			this.backgroundView.setBackgroundDrawable(null);
			this.backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view,
	                               int position, long id) {
		int trackIndex = this.listOffset + position;
		// Negative indexes are skipped; super is still called.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Refresh saves the scroll first so refreshList can return to the same rows when the expanded
	 * list arrives. The shuffle entries leave handled false, so those items also reach
	 * ActionBarHelper and super. Repeat entries count as handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case fr.NortaLia.Quran.Audio.R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getStopAction(),
							null, Audio25664.this,
							this.audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case fr.NortaLia.Quran.Audio.R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			case fr.NortaLia.Quran.Audio.R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;

			case fr.NortaLia.Quran.Audio.R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case fr.NortaLia.Quran.Audio.R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case fr.NortaLia.Quran.Audio.R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case fr.NortaLia.Quran.Audio.R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case fr.NortaLia.Quran.Audio.R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case fr.NortaLia.Quran.Audio.R.id.goto_current_track:
				if (this.playlist != null) {
					AudioService currentService = this.audioService;
				}
				Toast.makeText(this, fr.NortaLia.Quran.Audio.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = (ActionBarHelper.handleMenuItem(this, item)
					|| super.onOptionsItemSelected(item));
		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();
		// Saving on every pause means refreshList and restoreListScroll always have the last
		// scroll position.
		savePlaybackState();
		// Resets the flag set by onRetainNonConfigurationInstance.
		this.configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields: a missing title shows track_has_no_title, and
	 * each of artist, album, year, shoutcast and description is shown with its heading and divider
	 * only when non-empty. Dialog 3 starts the loader suited to trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo
					&& this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.title_text);
				if (textView != null) {
					final String titleText;
					if (this.trackInfoTitle == null
							|| this.trackInfoTitle.length() <= 0) {
						titleText = getString(
								fr.NortaLia.Quran.Audio.R.string.track_has_no_title);
					} else {
						titleText = this.trackInfoTitle;
					}
					textView.setText(titleText);
				}
				View header = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.artist_heading);
				View line = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.artist_text);
				if (this.trackInfoArtist == null
						|| this.trackInfoArtist.length() <= 0) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				header = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.album_heading);
				line = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.album_text);
				if (this.trackInfoAlbum == null
						|| this.trackInfoAlbum.length() <= 0) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				header = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.year_heading);
				line = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.year_text);
				if (this.trackInfoYear == null
						|| this.trackInfoYear.length() <= 0) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				header = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null
						|| this.trackInfoShoutcast.length() <= 0) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				header = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.description_heading);
				line = this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(
						fr.NortaLia.Quran.Audio.R.id.description_text);
				if (this.trackInfoDescription == null
						|| this.trackInfoDescription.length() <= 0) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView
								= (ScrollView) this.trackInfoView.findViewById(
								fr.NortaLia.Quran.Audio.R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll to the top runs after the new text is laid out.
							scrollView.post(new ScrollToTopAction(this, scrollView));
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams are queried by uri with RemoteInfoTask, assets through MetadataLoadTask
			// on an asset descriptor, anything else with MetadataLoader on the uri; each gets a
			// callback holding the item.
			final AudioItem originalItem = this.trackInfoItem;
			if (originalItem != null) {
				if (originalItem.getSource().isLiveStream()) {
					this.trackInfoItem = originalItem;
					Audio25664StreamInfoCallback listener
							= new Audio25664StreamInfoCallback(this, originalItem);
					RemoteInfoTask task
							= new RemoteInfoTask(listener);
					this.trackInfoTask = task;

					task.execute(new String[]{originalItem.getUri()});
				} else {
					this.trackInfoItem = originalItem;

					Audio25664TrackInfoCallback listener
							= new Audio25664TrackInfoCallback(this, originalItem);
					if (originalItem.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(listener);
						this.trackInfoTask = task;
						try {
							String filename = originalItem.getUri();
							// Asset paths are prefixed with the list's folder when it is
							// non-empty: folder f and uri a.mp3 open f/a.mp3.
							String dir
									= this.playlist != null ? this.playlist.getFolder() : null;
							if (dir != null
									&& !"".equals(dir)) {
								filename = dir + "/" + filename;
							}

							task.execute(new AssetFileDescriptor[]{
									getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();

							// On a failed open the task and item are cleared before the runnable
							// is posted, so no request for this item stays recorded.
							this.trackInfoTask = null;
							this.trackInfoItem = null;

							if (this.handler != null) {
								this.handler.post(new Audio25664ShowTrackRunnable(this, originalItem));
							}
						}
					} else {
						MetadataLoader loader = new MetadataLoader(
								listener);
						this.trackInfoTask = loader;
						loader.execute(
								new String[]{originalItem.getUri()});
					}
				}
			} else {
				// Without an item, NoTrackAction is posted to the handler rather than run while
				// the dialog is still being prepared.
				if (this.handler != null) {
					this.handler.post(new NoTrackAction(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes; an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(
				fr.NortaLia.Quran.Audio.R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				PlaylistMode shuffleMode = getShuffleMode();
				int menuItemId = fr.NortaLia.Quran.Audio.R.id.shuffle_mode_on;
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					menuItemId = fr.NortaLia.Quran.Audio.R.id.shuffle_mode_off;
				}
				MenuItem checkMenuItem = shuffleSubMenu.findItem(menuItemId);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(
				fr.NortaLia.Quran.Audio.R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case OFF:
						menuItemId = fr.NortaLia.Quran.Audio.R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItemId = fr.NortaLia.Quran.Audio.R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = fr.NortaLia.Quran.Audio.R.id.repeat_mode_all;
						break;

					default:
						menuItemId = fr.NortaLia.Quran.Audio.R.id.repeat_mode_off;
						break;
				}
				MenuItem checkMenuItem = repeatSubMenu.findItem(menuItemId);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are reloaded: an EXPANDED manager status triggers a new expansion,
		// SAVED a load with a 24-hour max age; other statuses do nothing.
		if (this.playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status
					= Audio25664_PlaylistManager.getStatus(
					this);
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
		// Kept until onResume, which applies and clears it.
		this.listState = state.getParcelable(LISTSTATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			ListView list = getListView();
			list.onRestoreInstanceState(this.listState);

			this.listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause clears it.
		this.configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back, plus the list scroll. TRACK_INFO_SCROLL_Y is written
	 * only while the info dialog shows, so onCreate falls back to 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable(LISTSTATE, this.listState);

		if (this.trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO,
					this.trackInfoItem);
		}

		outState.putBoolean(SHOWING_TRACK_INFO,
				this.showingTrackInfo);
		if (this.showingTrackInfo
				&& this.trackInfoView != null) {
			View scrollview = this.trackInfoView.findViewById(
					fr.NortaLia.Quran.Audio.R.id.scrollview);
			if (scrollview != null) {
				this.trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y,
						this.trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE,
				this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM,
				this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST,
				this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR,
				this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST,
				this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION,
				this.trackInfoDescription);

		outState.putBoolean(START_PROGRESS,
				this.progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION,
				this.needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE,
				this.playlistExpandable);

		outState.putString(STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), this.themeId);

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds once; a bind already requested by playTrack or an earlier start is not repeated.
		// The bind intent asks for the START action with PLAYER_TYPE 0.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START",
					null, Audio25664.this, AudioService.class);
			intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",
					0);
			bindService(intent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Binds the cache service while cacheFlag shows it unbound.
		if (!this.cacheFlag) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, so each registration pairs with one unregistration.
		if (this.audioReceiver == null) {
			IntentFilter audioFilter
					= new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			audioFilter.addAction(
					"fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction(
					"fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver
					= new Audio25664$AudioServiceReceiver(
					this);
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver
					= new Audio25664$SetRingtoneReceiver(
					this);
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Audio25664$PlaylistManagerReceiver(
					this);
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Brings the seek bar in line with a service that may already be bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable) {
			if (!Audio25664_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancels the cache pass that onServiceReady started.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.cacheFlag) {
			unbindService(this.cacheConnection);
			this.cacheFlag = false;
		}

		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so later calls look them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// Clears the spinner and any pending spinner request.
		hideProgressAction();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService currentService = this.audioService;
	}
}
