/*
 * Shows one fixed audio playlist as a list with playback controls, and drives a separate
 * AudioService and AudioCacheService through intents and bindings. In onCreate the playlist is
 * either built at once from resource arrays or, when it is expandable, requested from
 * Audio26663_PlaylistManager, whose answers return through Audio26663$PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them again. Playback commands go out as startService intents that carry
 * a track index, and player state comes back as broadcasts handled by
 * Audio26663$AudioServiceReceiver, which calls the package-level static helpers here. Shuffle and
 * repeat modes live in the SETTINGS_NAME preferences and are copied onto both the screen's
 * playlist and the service's. List scroll position and player state live in the activity's own
 * preferences.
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

/**
 * Generic activity that plays the playlist defined in the merged <code>strings.xml</code> file.
 */
public class Audio26663 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Theme name passed to the home-as-up check.
	 */
	private static final String THEME_PREFIX = "classic";
	
	/**
	 * Name of the shared preferences that hold the playlist and repeat modes.
	 */
	private static final String SETTINGS_NAME = "fr.NortaLia.Quran.Audio.AudioActivity";
	
	/**
	 * These are the dialog ids for showDialog. The track info view is id 2, and id 3 is the
	 * progress dialog whose preparation starts the info fetch.
	 */
	private static final int ABOUT_DIALOG_ID = 0;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	
	/**
	 * These are group ids for context menu entries; onContextItemSelected dispatches on them and
	 * also on the literal groups 11 to 19.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	
	/**
	 * The flag is static, so every instance of the screen shares it; it is read through
	 * isContinuousPlay and getContinuousPlay.
	 */
	private static boolean continuousPlay = true;
	
	/**
	 * Decides whether the action bar shows the home-as-up affordance.
	 */
	private static HomeAsUpHelper themeSelector = new HomeAsUpHelper();
	
	/**
	 * onStart creates and registers this receiver only while the field is null, and onStop
	 * unregisters it and sets the field back to null so the next start registers a fresh one.
	 */
	private Audio26663$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * onServiceReady cancels any previous task before starting a new one, so at most one
	 * cache-state refresh runs at a time; onStop cancels the running one.
	 */
	private CacheStateRefreshTask cacheRefreshTask;
	
	/**
	 * The custom view of the track info dialog.
	 */
	private View trackInfoView;
	
	/**
	 * The scrolling position (pixels) in the track info dialog.
	 */
	int track_info_scroll;
	
	/**
	 * The last fetched track details are read by onPrepareDialog to fill the info dialog, and are
	 * saved and restored with the instance state so the dialog survives recreation.
	 */
	String track_info_title;
	String track_info_album;
	String track_info_artist;
	String track_info_year;
	String track_info_shoutcast;
	String track_info_description;
	
	/**
	 * The item whose track info is being retrieved.
	 */
	AudioItem track_info_item;
	
	/**
	 * The task that retrieves track info.
	 */
	TrackInfoTask currentTask;
	
	/**
	 * True if a playlist is expandable.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True if a sync is pending with the audio service.
	 */
	boolean pendingSync;
	
	/**
	 * True if an orientation change is anticipated.
	 */
	private boolean retainingConfig;
	
	/**
	 * State of the playlist list view.
	 */
	private Parcelable listState;
	
	/**
	 * The refresh option menu item.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * True if a progress request is pending.
	 */
	private boolean progressPending;
	
	/**
	 * True if the options menu needs the refresh action.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True if a track info dialog is visible.
	 */
	boolean showingTrackInfo;
	
	/**
	 * This offset is added to a list row position to get a playlist index, in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;
	
	/**
	 * A list of audio tracks to be played.
	 */
	Playlist playlist;
	
	PlaylistLoadTask pendingTask;
	
	/**
	 * The seek bar that shows progress.
	 */
	SeekBar seekBar;
	
	/**
	 * The TextView that shows the elapsed time for the current track in the set of controls.
	 */
	TextView currentTimeView;
	
	/**
	 * The TextView that shows the time length for the current track in the set of controls.
	 */
	private TextView totalTimeView;
	
	/**
	 * The TextView that shows the track title in the set of controls.
	 */
	private TextView trackTitleView;
	
	/**
	 * The background image is loaded in onCreate, and onDestroy drops its drawables.
	 */
	private ImageView backgroundImage;
	
	/**
	 * The play and pause buttons are looked up lazily, and each use tolerates a layout without
	 * them.
	 */
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	/**
	 * The last text given to setTrackTitle. The receivers compare it with the no-track string, and
	 * it is saved across recreation.
	 */
	String statusText;
	
	/**
	 * The reference stays null until a service connection supplies it and is cleared again in
	 * onDestroy. Most uses either check it for null or go through isPlayingPlaylist first.
	 */
	AudioService audioService;
	
	private Audio26663$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * onStart binds the cache service only while this flag is false, and onStop clears it after
	 * unbinding.
	 */
	boolean cacheServiceBound;
	
	AudioCacheService audioCacheService;
	
	private Audio26663$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Selected color/theme index.
	 */
	int themeIndex = -1;
	
	/**
	 * The type of audio player to be used.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toast used to show short messages. We save this so that messages can be updated immediately rather
	 * than queueing up and showing really old messages the user is no longer interested in.
	 */
	private Toast toast = null;
	
	/**
	 * True if {@link #audioService} is bound to this activity, false otherwise.
	 */
	boolean serviceBound = false;
	
	/**
	 * True if binding to the audio service has been requested, false otherwise.
	 */
	private boolean bindRequested = false;
	
	/**
	 * True if this activity is enabled for ringtones, false otherwise.
	 */
	private boolean ringtoneEnabled = true;
	
	/**
	 * True if this activity is enabled for notification, false otherwise.
	 */
	private boolean notificationEnabled = true;
	
	/**
	 * True if this activity is enabled for alarms, false otherwise.
	 */
	private boolean alarmEnabled = true;
	
	/**
	 * True if this activity is enabled for sharing, false otherwise.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * True if this activity is enabled for sharing playback status in the options menu, false otherwise.
	 */
	private boolean shareMenuEnabled = true;
	
	boolean blinkVisible = false;
	
	/**
	 * The Handler is created with the activity, so runnables posted to it (the track info results)
	 * run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation is recorded at the end of onCreate; the value is -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * One connection object per service is reused, because unbindService must receive the same
	 * instance that bindService got.
	 */
	private ServiceConnection audioConnection = new SecondServiceConnection(this);
	
	private ServiceConnection cacheConnection = new SecondCacheServiceConnection(this);
	
	/**
	 * Periodically updates the elapsed time while a track plays.
	 */
	ProgressTicker ticker = new ProgressTicker(new SecondCursorBlinkRunnable(this));
	
	/**
	 * updateSeekBar posts this runnable one second ahead while the service is playing.
	 */
	Runnable seekBarUpdater = new SecondProgressUpdateRunnable(this);

	/**
	 * Formats a position in the track for display.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	/**
	 * Gets the text label for the specified <code>item</code>.
	 * 
	 * @param item
	 *           Obtains the text for this {@link AudioItem} object.
	 * 
	 * @return The label
	 */
	private String getListeningText(AudioItem item) {
		// The label stays empty for a null item, or for an item that has neither a title nor a
		// uri.
		String labelText = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				// The label is the title, then any non-empty artist, album and year in that order,
				// joined by ", " inside parentheses. For example, title T, artist A and year Y
				// give "T (A, Y)", and album B alone gives "T (B)".
				labelText = title;
				if (showArtist || showAlbum || showYear) {
					labelText += " (";
					if (showArtist) {
						labelText += artist;
						if (showAlbum) { labelText += ", " + album; }
						if (showYear) { labelText += ", " + year; }
					} else if (showAlbum) {
						labelText += album;
						if (showYear) { labelText += ", " + year; }
					} else if (showYear) {
						labelText += year;
					}
					
					labelText += ")";
				}
				
				// When the item asks for its uri to be shown, the uri is appended after a space,
				// for example "T (A, Y) u".
				if (item.isUriShown()) {
					if (labelText.length() > 0) {
						labelText += " ";
					}
					
					labelText += item.getUri();
				}
			} else {
				// An untitled item falls back to its uri as the whole label.
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					labelText = item.getUri();
				}
			}
		}

		// The label is formatted into the listening_to string resource, so the result also carries
		// that resource's wording.
		return getString(R.string.listening_to, labelText);
	}

	/**
	 * Sets the ringtone, notification sound, or alarm sound on the device for the specified track index.
	 * 
	 * @param position
	 *           The index of the track.
	 * @param ringtoneType
	 *           The type of ringtone, RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// External storage must be mounted; otherwise a toast names the requested sound type and
		// nothing else happens.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An index outside the playlist yields null, which is reported as an item that
				// could not be fetched.
				AudioItem ringtone = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (ringtone != null) {
					if (ringtone.getSource().isLiveStream()) {
						// Streaming sources cannot be used for ringtones.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only TYPE_RINGTONE needs a phone. Notification and alarm sounds are
						// still sent on devices without telephony.
						if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService does the actual work, receiving the item, the
							// playlist folder and the type as extras. Its RINGTONE_SET or ERROR
							// broadcast goes to ringtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", ringtone);
							String folder = playlist.getFolder();
							intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getRingtoneTypeName throws for values other than the three RingtoneManager types,
			// and the callers here pass only those three.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the playlist.
	 * 
	 * @param maxCacheAgeMillis
	 *           The maximum age of the cached playlist on disk in milliseconds
	 */
	private void loadPlaylist(long maxCacheAgeMillis) {
		// The manager service is asked to read the JSON playlist, passing maxCacheAgeMillis
		// through. onCreate passes 0 while track info is shown or being restored, and one day
		// otherwise; the answer reaches Audio26663$PlaylistManagerReceiver.
		String action = "fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this, Audio26663_PlaylistManager.class);
		// savePlaylist and expandPlaylist use this same file name, so loading, saving and
		// expanding all work on one file.
		String filename = "Audio26663_playlist.json";
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
		startService(intent);
	}

	/**
	 * Sets the list adapter on the specified list view.
	 * 
	 * @param listView
	 *           The list view on which to set the list adapter.
	 */
	private void setupListAdapter(ListView listView) {
		if (listView != null) {
			// The first call creates the PlaylistAdapter. Later calls only hand the existing
			// adapter the current playlist, so the list keeps its adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio26663));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			
			// The scroll position stored by savePreferences is restored here; on a first run it
			// defaults to row 0 at offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// pendingSync is consumed once. Playback restarts at track 0 when the service asks
			// for auto-play, or when it is stopped on a playlist that does not match this one.
			if (pendingSync && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldAutoPlay() || (audioService.isStopped() && !samePlaylist)) {
					playTrack(0);
				}
				
				pendingSync = false;
			}
		}
	}

	/**
	 * This static bridge lets Audio26663$PlaylistManagerReceiver reach the private
	 * setupListAdapter.
	 */
	static void refreshListAdapter(Audio26663 activity, ListView listView) {
		activity.setupListAdapter(listView);
	}
	
	/**
	 * Updates the toolbar icon that represents the shuffle mode.
	 * 
	 * @param mode
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			
			default:
				// Should never get here
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Sets the playback mode the the specified value. If a non-empty message is given, it is displayed
	 * in a toast.
	 * 
	 * @param mode
	 *           The playback mode.
	 * @param message
	 *           The message that will be displayed in a toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		// The screen's playlist takes the mode first and, for SHUFFLE, is reshuffled on every
		// call, including when it was already shuffled.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) { playlist.shuffle(); }
		}
		
		// This local playlist shadows the field; below, this.playlist is the screen's playlist.
		// The service's playlist also takes the mode, but it is reshuffled only when the screen
		// has no playlist or the two are not the same playlist.
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE && (this.playlist != null ? ! playlist.isSamePlaylist(this.playlist) : true)) {
				playlist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		// The mode is stored under PLAYLIST_MODE by its enum name, which getPlaylistMode reads
		// back with valueOf.
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		
		// Menu choices pass null and change the mode silently; taps on the indicator pass a
		// message and get a toast.
		if ((message != null) && (message.length() > 0)) { showToast(message); }
	}

	/**
	 * Updates the toolbar icon that represents the repeat mode.
	 * 
	 * @param repeatMode
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// Update the toolbar indicator
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
				
			default:
				// Should never get here
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode.
	 * 
	 * @param repeatMode
	 * @param message
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Update repeat mode for the audioService
		if (audioService != null) { audioService.setRepeatMode(repeatMode); }
		
		// Update repeat mode for the playlist
		if (playlist != null) { playlist.setRepeatMode(repeatMode); }
		
		// Both the service and the screen's playlist already carry the new mode before the
		// indicator and the stored REPEAT_MODE value are updated.
		updateRepeatIndicator(repeatMode);
		
		// Update preferences
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) { showToast(message); }
	}
	
	/**
	 * Shows a short message, replacing any message that is still showing.
	 * 
	 * @param message
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is created on the first non-empty message and reused afterwards.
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
	 * Shows either the play or the pause button.
	 * 
	 * @param playing
	 *           True if the pause button should be shown while this playlist is being played.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only when playback is running and the service is playing this
		// screen's playlist. If the service is playing another playlist, the play button shows
		// even when playing is true.
		boolean showPause = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checks whether a cached copy of the specified uri exists.
	 */
	static boolean isCached(Audio26663 activity, String uri) {
		// The result is true only with a connected cache service, a non-empty uri and an existing
		// file at the cache path. The checks short-circuit, so getPath is never called with a null
		// or empty uri.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Plays the track at the specified <code>index</code>.
	 * 
	 * @param index
	 *           The index of the track to play.
	 */
	private void playTrack(int index) {
		// The index is stored on the screen's playlist first, so the playlist handed to the
		// service already points at the chosen track.
		if (playlist != null) { playlist.setCurrentIndex(index); }

		// The adapter must already be set by setupListAdapter, and the playlist index is used
		// directly as the adapter position.
		AudioItem playItem = (AudioItem) getListAdapter().getItem(index);
		if (playItem != null) {
			// Without a connected service nothing starts playing; only the current index set above
			// changes.
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.refresh();
				audioService.setAutoResume(false);
				// The play action and the target class both come from the service object, and the
				// chosen index travels as TRACK_INDEX.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
				startService(intent);

				// updateSeekBar refreshes the title only while trackTitleView is null, so dropping
				// it here makes the title follow the newly started track.
				trackTitleView = null;
		
				// If the service is not yet bound, the same play intent is bound and the seek bar
				// waits for the connection; otherwise the seek bar updates now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands the specified playlist to the audio service, keeping the service's current track selected
	 * when the service already plays a matching playlist.
	 */
	static void syncServicePlaylist(Audio26663 activity, Playlist playlist) {
		// Nothing happens without a connected service or a playlist to hand over.
		if (activity.audioService != null && playlist != null) {
			Playlist audioServicePlaylist = activity.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service already holds exactly the screen's playlist, the index lookup
				// is skipped and only the player state is copied. A playlist that is not the same
				// playlist stops the sync, and the service keeps its own.
				if (!audioServicePlaylist.isIdentical(activity.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					
					// The service playlist's index is kept when it points at the item the service
					// is playing. Otherwise the playing item is looked up in the new playlist,
					// first as an item and then by uri. For example, if the service is at index 4
					// but playing item X, and X is at position 2 in the new playlist, the new
					// current index becomes 2.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(audioServicePlaylist.getItem(index),
							activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// A -1 or out-of-range index leaves the new playlist's current index as it
					// was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				
				// The service's player state is copied so the rows show whether the current track
				// is playing, paused or stopped.
				playlist.setPlayerState(activity.audioService.getState());
			}
			
			// This point is also reached when the service has no playlist; the new one is then
			// simply handed over.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}
	
	static void showPlayPauseButtons(Audio26663 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}
	
	/**
	 * Sets the text of the total time view.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Gets the display name of the specified ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			// Any value other than the three RingtoneManager types is rejected with an
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return name;
	}
	
	/**
	 * Sets the text of the elapsed time view.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	static AudioItem clearTrackInfoItem(Audio26663 activity) {
		activity.track_info_item = null;
		return null;
	}
	
	/**
	 * Sets the status text and shows it as the track title.
	 */
	final void setTrackTitle(String text) {
		// statusText is set even when the title view is missing, so the receivers and the saved
		// state still see the text.
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	static int clearTrackInfoScroll(Audio26663 activity) {
		activity.track_info_scroll = 0;
		return 0;
	}
	
	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	final void expandPlaylist() {
		String action = "fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.action.EXPAND";

		Intent intent = new Intent(action, null, getApplicationContext(), Audio26663_PlaylistManager.class);
		// Only an empty playlist shell (id, source, modes, owner) is built and parked as the
		// manager's static current playlist. The track data goes out as four resource array ids in
		// the intent.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// The id is the same one onCreate uses when it builds the playlist directly from the
		// arrays.
		String id = "Audio26663/playlist_247539_62321_26663";
		Playlist playlist = builder.setId(id).setSource(
				PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
				.build();
		if (playlist != null) {
			Audio26663_PlaylistManager.setCurrentPlaylist(playlist);
			String trackFiles = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID";
			intent.putExtra(trackFiles, R.array.Audio26663_track_files);
			String trackTitles = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID";
			intent.putExtra(trackTitles, R.array.Audio26663_track_titles);
			String trackDescs = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
			intent.putExtra(trackDescs, R.array.Audio26663_track_descriptions);
			String trackTypes = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
			intent.putExtra(trackTypes, R.array.Audio26663_track_types);
			String playlistFilename = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME";
			String jsonPlaylistFilename = "Audio26663_playlist.json";
			intent.putExtra(playlistFilename, jsonPlaylistFilename);
			String saveAfterExpanding = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
			// The manager is told to save the expanded playlist itself, under the same file name
			// that loadPlaylist reads.
			intent.putExtra(saveAfterExpanding, true);
			startService(intent);
			// Progress stays visible until the receiver sees PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			showProgress();
		} else {
			// If the builder returns null, the list is set up with whatever playlist the screen
			// already holds, which may be null.
			Toast
					.makeText(this, R.string.unable_to_expand_playlist,
							Toast.LENGTH_LONG).show();
			setupListAdapter(getListView());
		}
	}
	
	static TrackInfoTask clearCurrentTask(Audio26663 activity) {
		activity.currentTask = null;
		return null;
	}
	
	/**
	 * Gets the state of the repeat mode.
	 * 
	 * @return One of {@link RepeatMode#OFF}, {@link RepeatMode#ONE_TRACK},
	 *         {@link RepeatMode#ALL_TRACKS}.
	 */
	final RepeatMode getRepeatMode() {
		// The stored preference wins and defaults to OFF when the key is absent. valueOf does not
		// return null, so the fallback chain below runs only when getSharedPreferences returns
		// null, and an unknown stored name throws.
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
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
	 * Gets the state of the shuffle mode.
	 * 
	 * @return {@link PlaylistMode#SEQUENTIAL} or {@link PlaylistMode#SHUFFLE}.
	 */
	final PlaylistMode getPlaylistMode() {
		// This follows the same order as getRepeatMode, defaulting to SEQUENTIAL when
		// PLAYLIST_MODE was never stored.
		PlaylistMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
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
	 * Saves the list view, playlist, and player states.
	 */
	private void savePreferences() {
		// The first visible row and the pixel offset of its top are stored. For example, row 12
		// scrolled 30 px up is stored as listIndex 12 and listTop -30, which setSelectionFromTop
		// later restores.
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = topView == null ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				// Player state and current track are written only when a playlist exists, so older
				// values stay stored otherwise.
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}
	
	static void setTimeText(Audio26663 activity, String text) {
		activity.setCurrentTime(text);
	}
	
	/**
	 * Gets a flag indicating whether the current playlist is being played by the
	 * {@link #audioService}.
	 * 
	 * @return <code>true</code> if the playlist matches the one in the {@link #audioService} ;
	 *         otherwise, <code>false</code>.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	static void stopTimeBlink(Audio26663 activity) {
		// Blinking is stopped only once the time view has been looked up. The view is then forced
		// visible so it does not stay hidden after a blink.
		if (activity.ticker != null && activity.currentTimeView != null) {
			activity.ticker.stopBlinking();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ringtones can only be set on devices that have a phone.
	 */
	private boolean canSetRingtone() {
		// Without a TelephonyManager, ringtones are allowed; only PHONE_TYPE_NONE blocks them.
		boolean canSet = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMgr != null) {
			int phoneType = telMgr.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) { canSet = false; }
		}
		
		return canSet;
	}
	
	/**
	 * Gets an {@link android.content.Intent#ACTION_SEND} intent that can be used with
	 * {@link android.content.Context#startActivity(Intent)} as is done when the user presses the Share icon
	 * on the ActionBar.
	 * 
	 * @return An {@link android.content.Intent#ACTION_SEND} intent.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		// With a service track, the share text is the now-playing text inside listening_to,
		// skipped when empty or equal to the no-track string, plus the uri when shown. Without
		// one, the screen playlist's current item is labelled by getListeningText.
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlayingText);
			}
			
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.isUriShown()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				
				shareText += current.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = getListeningText(playlist.getCurrentItem());
		}
		
		// An empty text falls back to listening_to with the app name.
		String text = shareText.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex))
				: shareText;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/**
	 * Shows a progress indicator.
	 */
	private void showProgress() {
		// If the menu has not been created yet, the request is remembered; onCreateOptionsMenu
		// shows the spinner once refreshMenuItem exists, and the flag is saved across recreation.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	static void resetSeekBar(Audio26663 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		
		activity.setCurrentTime("0:00");
	}

	/**
	 * Hides the progress indicator.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) { refreshMenuItem.setActionView(null); }
		// The pending flag is cleared too, so a later menu creation does not bring the spinner
		// back.
		progressPending = false;
	}
	
	/**
	 * Updates the seek bar, the time views and the play/pause buttons from the audio service.
	 */
	final void updateSeekBar() {
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the service's duration. A position or duration of -1 is shown
					// as 0:00, and a track-less service leaves the bar at 0.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only while the view is uncached,
					// which playTrack and onStop arrange by dropping it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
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
					
					if (audioService.isPlaying()) {
						// While the service plays, one update is posted 1000 ms ahead through
						// seekBarUpdater.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new seek listener is attached on every call, so the latest one bound to this
				// activity handles drags.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar is disabled while no service is connected or the service is playing
				// another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the playlist.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.action.SAVE", null, this,
				Audio26663_PlaylistManager.class);
		String filename = "Audio26663_playlist.json";
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
		// The playlist reaches the manager through its static current playlist; the intent carries
		// only the file name.
		Audio26663_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	static void startTimeBlink(Audio26663 activity) {
		if (activity.ticker != null) {
			activity.ticker.startBlinking();
		}
	}
	
	static void updateModeIndicators(Audio26663 activity) {
		// The indicators show the modes stored in preferences, not the ones on the playlist
		// objects.
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	static void playFirstTrack(Audio26663 activity) {
		activity.playTrack(0);
	}
	
	static boolean clearPendingSync(Audio26663 activity) {
		activity.pendingSync = false;
		return false;
	}
	
	static PlaylistLoadTask clearPendingTask(Audio26663 activity) {
		activity.pendingTask = null;
		return null;
	}

	/** The screen's option flag, handed to the playback service on connect. */
	static boolean isContinuousPlay() {
		return continuousPlay;
	}

	static boolean getContinuousPlay() {
		return continuousPlay;
	}

	/** Puts the list back at the first row and offset that savePreferences stored. */
	static void restoreListScroll(Audio26663 activity) {
		SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
		activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void onServiceReady(Audio26663 activity) {
		updateModeIndicators(activity);
		// audioService must already be set when this is called, because it is dereferenced without
		// a check.
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());

		// Any earlier refresh is cancelled, so a reconnect does not leave two tasks updating the
		// rows.
		if (activity.cacheRefreshTask != null) {
			activity.cacheRefreshTask.cancel(true);
		}

		activity.cacheRefreshTask = new CacheStateRefreshTask();
		// The task receives the activity through its field before execute starts it.
		activity.cacheRefreshTask.audio = activity;
		activity.cacheRefreshTask.execute();
	}

	static void onCacheDisconnected(Audio26663 activity) {
		// Only the reference is cleared; cacheServiceBound stays as it is until onStop.
		activity.audioCacheService = null;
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
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the screen's playlist to the service first, so pressing it
					// takes over from any other playlist. The track is the screen's current index,
					// or 0 without a playlist.
					audioService.setPlaylist(playlist);
					
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it is playing this playlist.
				// Otherwise only the screen's selection moves and the rows redraw, without
				// starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) { listAdapter.notifyDataSetChanged(); }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) { listAdapter.notifyDataSetChanged(); }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				PlaylistMode mode = getPlaylistMode();
				switch (mode) {
				case SEQUENTIAL:
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
					
				default:
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast for each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			// The item id is the list row position set in onCreateContextMenu, and listOffset
			// turns it into the playlist index. An id of -1 goes to the superclass.
			int index = listOffset + itemId;
			switch (item.getGroupId()) {
			// Each group checks its enabled flag again, so an entry that is switched off does
			// nothing even if its id arrives.
			case RINGTONE_GROUP:
				if (ringtoneEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case NOTIFICATION_GROUP:
				if (notificationEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case ALARM_GROUP:
				if (alarmEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case SHARE_GROUP:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							String listeningTo = getListeningText(selected);
							String shareText = listeningTo.length() == 0
									? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex))
									: listeningTo;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case TRACK_INFO_GROUP:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						selected.getSource().isLiveStream();
						track_info_item = selected;
						// The progress dialog is shown; onPrepareDialog for that id starts the
						// fetch for track_info_item.
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
				
			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null && selected.isDownloadable() && !selected.getSource().isLiveStream()) {
						// With the cache service bound, the download starts directly and break
						// leaves the switch. Otherwise a DOWNLOAD intent starts the service with
						// the uri and the autoplay flag.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selected.getUri(), false, true);
							break;
						}
						
						Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", selected.getUri());
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
				
			case 12:
				// Download the track without playing it
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null && selected.isDownloadable() && !selected.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(selected.getUri(), false, false);
							break;
						}
						
						Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", selected.getUri());
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
				
			case 13:
				// Cancel the download
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.getUri());
					}
				}
				break;
				
			// Groups 14 and 15 both play the selected track through playTrack.
			case 14:
				playTrack(index);
				break;
				
			case 15:
				playTrack(index);
				break;
				
			case 16:
				// Pause the track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				// Stop the track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 18:
				// Rewind the track to its start
				if (audioService != null && playlist != null) {
					// For the current track of the playing playlist, playback seeks to 0 and any
					// stored cache position is reset. Other rows need the cache service and only
					// have their stored position reset. The rows redraw only when something
					// changed.
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					
					if (changed) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Delete the cached copy of the track
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selected.getUri());
							break;
						}
						
						Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", selected.getUri());
						startService(intent);
					}
				}
				break;
				
			default:
				// Unknown groups go to the superclass, skipping the handled flag below.
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The control bar is inflated into the stub. A failed inflate hides the stub, and a colour
		// that cannot be parsed keeps the default title colour.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps its own id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color
					}
				}
			}
		}
		
		// Every control is wired to this activity's onClick, which tells them apart by view id.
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
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		// The theme is read only while themeIndex is still -1.
		if (themeIndex == -1) { themeIndex = ActionBarHelper.getThemeId(this); }
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false, themeSelector.shouldUseHomeAsUp(this, THEME_PREFIX));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio26663_background_image);
		}
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			track_info_item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as restoring when an item was being fetched or the dialog was
			// showing.
			restoringTrackInfo = track_info_item != null ? true : showingTrackInfo;
			
			track_info_title = savedInstanceState.getString("TrackInfoTitle");
			track_info_album = savedInstanceState.getString("TrackInfoAlbum");
			track_info_artist = savedInstanceState.getString("TrackInfoArtist");
			track_info_year = savedInstanceState.getString("TrackInfoYear");
			track_info_shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			track_info_description = savedInstanceState.getString("TrackInfoDescription");
			track_info_scroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTrackTitle(statusText); }
			
			// The progress and refresh flags come back, so the rebuilt menu shows the same refresh
			// item and spinner.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		pendingSync = false;
		// While the manager is idle, an expandable playlist is loaded from its file, with a
		// maximum age of 0 during track info and one day (1000 * 60 * 60 * 24 = 86,400,000 ms)
		// otherwise. A fixed playlist is built from the four resource arrays and shown at once.
		if (!Audio26663_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio26663_track_types, R.array.Audio26663_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxCacheAge = showingTrackInfo || restoringTrackInfo ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxCacheAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				String id = "Audio26663/playlist_247539_62321_26663";
				playlist = builder.setId(id)
						.setTracks(this, R.array.Audio26663_track_files,
								R.array.Audio26663_track_titles,
								R.array.Audio26663_track_descriptions,
								R.array.Audio26663_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
						.build();
				setupListAdapter(listView);
			}
		} else {
			// A load or expansion is already running
			if (savedInstanceState == null) {
				// While a load or expansion is running, the flags are recomputed only on a fresh
				// start; a restored instance keeps its saved values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio26663_track_types, R.array.Audio26663_track_files);
			}
			
			// During an expansion the spinner is shown, and the receiver hides it when the result
			// arrives.
			if (Audio26663_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		
		ActivityHelper.setup(this);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { rotation = display.getRotation(); }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Rows outside the playlist produce no entries of this screen's own.
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Items carry the row position as their id, not the playlist index;
				// onContextItemSelected adds listOffset again. The track info entry is added only
				// when the item exists; the other entries are always added.
				menu.add(TRACK_INFO_GROUP, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a device with a phone, matching the check in
			// setRingtone.
			if (ringtoneEnabled && canSetRingtone()) {
				menu.add(RINGTONE_GROUP, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(NOTIFICATION_GROUP, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(ALARM_GROUP, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(SHARE_GROUP, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ABOUT_DIALOG_ID:
			dialog = AboutDialogs.createAboutDialog(this);
			break;

		case TRACK_INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClearFlagOnClickListener(this))
					.setOnCancelListener(new PlaybackCancelListener(this))
					.create();
			break;
			
		// A managed dialog is created once per id and reused, so the fetch is started in
		// onPrepareDialog and not here.
		case TRACK_INFO_PROGRESS_DIALOG_ID: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTaskOnCancelListener2(this));
			break;
		}
			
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
		// The share provider's intent is fixed when the menu is created, so its text describes the
		// track playing at that moment.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when the refresh action is needed, for an expandable
		// playlist. A spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Teardown.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// The blinking time label stops with the screen.
		if (ticker != null) {
			ticker.stopBlinking();
		}
		AudioService service = this.audioService;
		
		// A running track info fetch is cancelled and forgotten along with its item.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		track_info_item = null;

		// Only the reference is dropped here; the binding itself was already ended in onStop.
		this.audioService = null;
		
		// The background image's drawables are released with the screen.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = listOffset + position;
		// A negative index is ignored, but the click still reaches the superclass.
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(listView, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		
		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			handled = true;
			break;
		
		case R.id.refresh:
			// Refresh stores the scroll position first, then rebuilds the playlist from the
			// resource arrays.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
			
		// The shuffle items leave handled false and so also reach ActionBarHelper and the
		// superclass. The repeat items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = this.audioService;
			}
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			// not handled
			break;
		}
		
		// An item not handled here is offered to ActionBarHelper and then to the superclass.
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Scroll and player state are stored on every pause, so setupListAdapter can restore them
		// on the next creation.
		savePreferences();
		
		// This is reset after any configuration change that onRetainNonConfigurationInstance
		// flagged.
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// The fields are filled only while the info dialog is meant to be showing and its view
			// exists. Each non-empty value shows its heading, divider line and text, and each
			// empty one hides all three.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (track_info_title != null && track_info_title.length() > 0) {
						titleView.setText(track_info_title);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (track_info_artist != null && track_info_artist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistTextView != null) {
						artistTextView.setText(track_info_artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
				}
				
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (track_info_album != null && track_info_album.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumTextView != null) {
						albumTextView.setText(track_info_album);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
				}
				
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (track_info_year != null && track_info_year.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearTextView != null) {
						yearTextView.setText(track_info_year);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
				}
				
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (track_info_shoutcast != null && track_info_shoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(track_info_shoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
				}
				
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (track_info_description != null && track_info_description.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionTextView != null) {
						descriptionTextView.setText(track_info_description);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll position is applied in a posted runnable, after the
							// dialog has laid out its text.
							scrollView.post(new ScrollToPositionRunnable5(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			// onPrepareDialog runs on every showDialog, so each showing of the progress dialog
			// starts a new fetch. Streams use RemoteInfoTask, assets are opened through the
			// AssetManager, and other items are read from their uri.
			AudioItem item = track_info_item;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					track_info_item = item;
					StreamMetadataListener listener = new StreamMetadataListener(this, item);
					RemoteInfoTask task = new RemoteInfoTask(listener);
					currentTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					track_info_item = item;
					TrackInfoCallback listener = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(listener);
						currentTask = task;
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// An asset path joins the playlist folder and the uri. For example,
							// folder "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or
							// null folder gives the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							track_info_item = null;
							if (handler != null) {
								handler.post(new EmptyTrackInfoUpdate(this, item));
							}
						}
					} else {
						MetadataLoader task = new MetadataLoader(listener);
						currentTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null) {
				// With no item to fetch, an error result is posted through the handler.
				handler.post(new TrackInfoErrorRunnable3(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				PlaylistMode mode = getPlaylistMode();
				// The checked shuffle item follows the stored mode: SEQUENTIAL checks "off", and
				// any other mode checks "on".
				MenuItem checkItem = shuffleSubMenu.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null) { checkItem.setChecked(true); }
			}
		}
		
		// Update repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
					
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem checkItem = repeatSubMenu.findItem(repeatId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On restart, only an expandable playlist is refreshed. An EXPANDED status expands again,
		// SAVED reloads the file with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio26663_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxCacheAgeMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(maxCacheAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is held until onResume applies it once and clears it.
		listState = savedInstanceState.getParcelable("listState");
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
		// This marks an expected configuration change; onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The list state is written to the bundle and also kept in the field.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (track_info_item != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", track_info_item);
		}
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll position is read from the live dialog view so a recreated dialog can
				// return to it.
				track_info_scroll = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", track_info_scroll);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", track_info_title);
		savedInstanceState.putString("TrackInfoAlbum", track_info_album);
		savedInstanceState.putString("TrackInfoArtist", track_info_artist);
		savedInstanceState.putString("TrackInfoYear", track_info_year);
		savedInstanceState.putString("TrackInfoShoutcast", track_info_shoutcast);
		savedInstanceState.putString("TrackInfoDescription", track_info_description);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested blocks a second bind while one is pending; playTrack sets it too.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop sets the fields
		// back to null, so each start registers one new set.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			stateFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			stateFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			stateFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio26663$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, stateFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio26663$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26663.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio26663$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// The seek bar is synced at once; it stays disabled until the service connects and is
		// playing this playlist.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio26663_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Clearing both flags after unbinding lets the next onStart bind again.
		if (serviceBound) {
			// Detach our existing connection
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so that updateSeekBar and setTrackTitle look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is removed and its pending flag cleared when the screen stops.
		hideProgress();
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}
}
