/*
 * List screen for one fixed audio playlist. Its rows play through a bound AudioService, and
 * downloads go through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded from a JSON file or expanded by
 * Audio25676_PlaylistManager. Those results, player broadcasts and ringtone results arrive on
 * three receivers registered in onStart and unregistered in onStop. Shuffle and repeat choices
 * live in shared preferences and are copied onto every new playlist and the service. Controls and
 * menus send the service's action intents through startService, and track details load in
 * background tasks behind managed dialogs.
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

public class Audio25676 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so one value serves every instance; it starts true and is read through
	 * isContinuousPlay and getContinuousPlay.
	 */
	private static boolean continuousPlay = true;

	/**
	 * Shared across instances; onCreate asks it whether the action bar shows home-as-up for the
	 * classic style.
	 */
	private static HomeAsUpHelper styleHelper = new HomeAsUpHelper();

	//**************************************************
	// Present Now Playing Text
	//**************************************************

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds share text for one item: the title, then a parenthesised list of whichever of
		// artist, album and year are non-empty, then the URI when the item shows it. Example:
		// title T, artist A, no album and year Y give T (A, Y). With no title, the URI alone is
		// used. A null item yields an empty string. The result always passes through the
		// listening_to format string.
		String nowPlayingText = "";

		if (audioItem != null) {
			nowPlayingText = audioItem.getTitle();

			if (nowPlayingText == null || nowPlayingText.length() <= 0) {
				nowPlayingText = audioItem.getUri();
				if (nowPlayingText != null && nowPlayingText.length() > 0) {
					nowPlayingText = audioItem.getUri();
				} else {
					nowPlayingText = "";
				}
			} else {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				if (audioItem.isUriShown()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	//**************************************************
	// Ringtones
	//**************************************************

	private void setAsRingtone(int listIndex, int ringtoneType) {
		// Guards run in order: external storage mounted, a playlist present, a valid index, not a
		// live stream, and telephony for the ringtone type; each failure shows a long toast. If
		// all pass, the item, the playlist folder and the type go to SetRingtoneService, whose
		// outcome comes back as a broadcast.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(listIndex)) {
					audioItem = playlist.getItem(listIndex);
				}

				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						String rtMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(Audio25676.this, rtMsg, Toast.LENGTH_LONG);
						toast.show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(Audio25676.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							Audio25676.this.startService(setRingtoneIntent);
						}
					}
				} else {
					Toast caToast = Toast.makeText(Audio25676.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					caToast.show();
				}
			} else {
				Toast noToast = Toast.makeText(Audio25676.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				noToast.show();
			}
		} else {
			Toast nrToast = Toast.makeText(Audio25676.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			nrToast.show();
		}
	}

	//**************************************************
	// Playlist Management
	//**************************************************

	private void loadPlaylistFromFile(long maxFileAgeMillisecs) {
		// Asks the playlist manager service to read the saved JSON, no older than
		// maxFileAgeMillisecs; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		// onCreate passes 0 when restoring track info state and one day otherwise.
		Intent loadIntent = new Intent("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.LOAD", null, this, Audio25676_PlaylistManager.class);
		loadIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");
		loadIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillisecs);
		this.startService(loadIntent);
	}

	/**
	 * The intent names only the file, so the playlist itself travels through the manager's static
	 * current playlist, which must be set before startService.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.SAVE", null, this, Audio25676_PlaylistManager.class);
		saveIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");
		Audio25676_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Carries the service's current track and player state over to a newly loaded playlist
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// A service without a playlist skips all matching and is simply given the new one
			// below.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();
				// The index repair runs only when the service's playlist differs from the
				// screen's. A service on some other playlist returns early and is left untouched.
				if (!currentPlaylist.isIdentical(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's stored index is trusted only when it points at the item
					// actually playing. Otherwise the new list is searched by item, then by URI,
					// giving -1 if nothing matches. Example: index -1 while the playing item's URI
					// sits at row 3 of the new list gives 3.
					if (currentIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range keeps the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Player state is copied so the new list shows the service as playing, paused or
				// stopped.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	//**************************************************
	// List Adapter Updates
	//**************************************************

	private int indexOffset;

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, so the
	 * list view shows activity.playlist. The stored scroll position is then reapplied from the
	 * activity's private preferences, which saveListPosition fills. A null list view skips
	 * everything, including the initial sync.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(Audio25676.this, playlist, R.layout.audio_list_row_audio25676);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}

			// Runs once while needsInitialSync is set. Playback restarts from track 0 if the
			// service asks for auto-play, or if it is stopped on a different playlist.
			if (needsInitialSync && playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.shouldAutoPlay() ||
					(audioService.isStopped() && !isSame)) {
					playTrack(0);
				}

				needsInitialSync = false;
			}
		}
	}

	//**************************************************
	// Playlist Mode Indicator
	//**************************************************

	void updateShuffleIndicator(PlaylistMode mode) {
		// Any mode other than SHUFFLE shows the off icon; a layout without the indicator is
		// skipped.
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
			case SEQUENTIAL: {
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
			case SHUFFLE: {
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}
			default: {
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
			}
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's, which may be another object.
	 * The service's list is shuffled separately only when hasSameOrder reports an order different
	 * from the screen's freshly shuffled list. The mode name is stored under PLAYLIST_MODE with
	 * commit, which writes synchronously. Menu choices pass a null message and so show no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	//**************************************************
	// Repeat Mode Indicator
	//**************************************************

	void updateRepeatIndicator(RepeatMode mode) {
		// OFF and unknown modes share the off icon; ONE_TRACK and ALL_TRACKS each have their own.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
			case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			}
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}
			default: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
			}  // switch (mode)
		}
	}

	/**
	 * Sets the mode on the service and on the screen's playlist, redraws the indicator, and stores
	 * the name under REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * One Toast is kept and reused, so quick taps on shuffle or repeat replace the message instead
	 * of queueing new toasts.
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
	 * Cleared in onStop together with serviceBindRequested. That flag covers the gap between
	 * bindService and the connection, so onStart does not bind again while a bind from playTrack
	 * or an earlier start is pending.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	//**************************************************
	// Play/pause Button Management
	//**************************************************

	void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and while the service plays this screen's
		// playlist; otherwise the play button shows. Buttons are looked up lazily, so calls made
		// before the controls exist do nothing.
		boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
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

	//**************************************************
	// Playback Position Management
	//**************************************************

	// define a runnable that progresses the seek bar
	Runnable seekBarUpdater = new ProgressUpdateRunnable5(this);

	//**************************************************
	// Progress Ticker Management
	//**************************************************

	ProgressTicker progressTicker = new ProgressTicker(new CursorBlinkRunnable2(this));

	/**
	 * Looked up lazily; onCreate and updatePlayPauseButtons both fill them when null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Found again on every updateSeekBar call and nulled in onStop, so the receivers check it for
	 * null.
	 */
	SeekBar seekBar;

	private TextView timeTotalView;
	TextView timeCurrentView;
	/** Blink phase of the time label while paused: true shows it on the next tick. */
	boolean blinkVisible;
	private TextView trackTitleView;

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Like setTotalTimeText, this finds its label once; the receivers call it with each playback
	 * position.
	 */
	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Last text given to setTrackTitle. The receivers compare it with the no_track string, and it
	 * is saved as StatusText so a recreated screen shows the same title.
	 */
	String statusText;

	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	//**************************************************
	// Play Function
	//**************************************************

	void playTrack(int index) {
		// Sets the playlist index, pushes the playlist to the service, turns off auto-resume and
		// starts the play action with TRACK_INDEX. getListAdapter must already be set, because the
		// item is read through it. With no item or no service, nothing starts.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			bindIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);

			startService(bindIntent);

			// Makes the next updateSeekBar refresh the title from the service's now-playing text.
			trackTitleView = null;

			// If not yet bound, binds with the same intent; if already bound, refreshes the seek
			// bar at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	//**************************************************
	// Context Menu Support
	//**************************************************

	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled and alarmSoundEnabled, each flag gates both adding its menu
	 * entry and acting on it.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM: {
			typeName = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = getString(R.string.ringtone);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}

		return typeName;
	}

	/**
	 * shareEnabled gates the context-menu share entry; shareProviderEnabled decides whether the
	 * options menu keeps its share action provider.
	 */
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;

	/**
	 * Item whose details the track info dialog is fetching. It is saved as GettingTrackInfo, and a
	 * restored non-null value makes onCreate reload the playlist with no age allowance.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Entries use the list position as item id and the action as group id: 6 track info, 1
	 * ringtone (only with telephony), 2 notification sound, 3 alarm sound, 4 share.
	 * onContextItemSelected adds indexOffset back. Positions with no playlist item get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listIndex = info.position + indexOffset;

		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}  // if item non-zero
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int menuId = item.getItemId();

		if (menuId != -1) {
			// Turns the row position stored as the item id back into a playlist index.
			int index = indexOffset + menuId;

			// Group ids follow onCreateContextMenu. Unknown groups go to the superclass and return
			// at once, without setting handled.
			switch (item.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}  // ringtone

			case 2: {
				if (notificationSoundEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}  // notification sound

			case 3: {
				if (alarmSoundEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			}  // alarm sound

			// Share sends the item's text as plain text through ACTION_SEND; with no playlist or
			// no item, a toast shows and nothing is sent.
			case 4: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(Audio25676.this, themeMode));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast gaToast = Toast.makeText(Audio25676.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							gaToast.show();
						}
					} else {
						Toast noToast = Toast.makeText(Audio25676.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						noToast.show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}  // share

			// Stores the item and opens the progress dialog; onPrepareDialog then starts the task
			// that fetches its details.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						boolean isLive = audioItem.getSource().isLiveStream();

						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}  // track info

			// Download and play skips live streams and items that are not downloadable. A bound
			// cache service takes the call directly; otherwise a DOWNLOAD intent with AUTOPLAY
			// true starts the service.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent cacheIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);

								startService(cacheIntent);
							}
						}
					}
				}

				break;
			}  // download and play

			// Same as group 11, but with AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent cacheIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);

								startService(cacheIntent);
							}
						}
					}
				}
				break;
			}  // download

			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}  // cancel download

			// Groups 14 and 15 both play the chosen row.
			case 14: {
				playTrack(index);
				break;
			}

			case 15: {
				playTrack(index);
				break;
			}

			// Pause acts only when the row is the current track of the playlist the service is
			// playing; other rows are ignored.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}  // pause

			// Stop follows the same current-track rule as pause.
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}  // stop

			// Reset rewinds the current track to 0 and clears its saved cache position. For other
			// rows only the saved position is cleared, which needs the cache service. The list
			// redraws only if something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					boolean updateIt = false;
					if (isCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
						}
						updateIt = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
							updateIt = true;
						}
					}

					if (updateIt) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}  // reset

			// Delete prefers the bound cache service and otherwise sends a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			}  // delete

			default: {
				return super.onContextItemSelected(item);
			}
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	//**************************************************
	// Expanding Playlist Support
	//**************************************************

	private boolean playlistExpandable;

	/**
	 * Builds an empty playlist carrying the screen's id, modes and owner, and makes it the
	 * manager's current playlist. It then starts EXPAND with the four track resource arrays and
	 * SAVE_AFTER_EXPANDING. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the receiver
	 * hides the spinner shown here. If build returns null, a toast shows and the list keeps the
	 * existing playlist.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio25676_PlaylistManager.class);

		Playlist playlist = new PlaylistBuilder(this)
				.setId("Audio25676/playlist_247539_62321_25676")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (playlist != null) {

			Audio25676_PlaylistManager.setCurrentPlaylist(playlist);

			expandIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25676_track_files);
			expandIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25676_track_titles);
			expandIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25676_track_descriptions);
			expandIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25676_track_types);
			expandIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");
			expandIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);

			showProgressSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateListAdapter(getListView());
		}  // if playlist
	}

	//**************************************************
	// Repeat Mode and Shuffle Support
	//**************************************************

	int themeMode = -1;

	/**
	 * Shared preferences win, and a missing key reads as OFF, so the playlist and service
	 * fallbacks run only when preferences are unavailable. The stored value must be a RepeatMode
	 * name, as setRepeatMode writes it; valueOf rejects anything else.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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

	//**************************************************
	// Preserving/Restoring Activity State
	//**************************************************

	private Parcelable listState;
	/**
	 * Refresh action item, kept only when needRefreshAction is set; while it is null, a spinner
	 * request waits in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Details for the track info dialog and its scroll offset. They are saved in
	 * onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private boolean retainingConfiguration;

	/**
	 * Stores the first visible row and its top offset in pixels. Example: row 12 scrolled 30
	 * pixels up gives listIndex 12 and listTop -30, which updateListAdapter and restoreListScroll
	 * reapply. Player state and current track are stored with them when a playlist exists.
	 */
	private void saveListPosition() {
		int position = getListView().getFirstVisiblePosition();
		View firstVisibleView = getListView().getChildAt(0);
		int top = firstVisibleView == null ? 0 : firstVisibleView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	//**************************************************
	// Utility Methods
	//**************************************************

	AudioService audioService;

	/**
	 * True only when both exist and the service's playlist counts as the same as the screen's; the
	 * controls and receivers gate on it.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Checks for the cached file on disk, so it needs the bound cache service; an empty or null
	 * URL is never reported as cached.
	 */
	boolean isCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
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
	static void showPausedState(Audio25676 activity) {
		if (activity.progressTicker != null && activity.timeCurrentView != null) {
			activity.progressTicker.startBlinking();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reruns updateListAdapter once a service is connected, letting a pending initial sync decide
	 * whether to start track 0.
	 */
	static void startPendingSync(Audio25676 activity) {
		activity.updateListAdapter(activity.getListView());
	}

	/** Puts the list back at the first row and offset that saveListPosition stored. */
	static void restoreListScroll(Audio25676 activity) {
		SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
		activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	static void onServiceReady(Audio25676 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());

		// Cancels a running cache pass so only one task updates the rows; the new task gets the
		// screen before execute.
		if (activity.cacheRefreshTask != null) {
			activity.cacheRefreshTask.cancel(true);
		}

		activity.cacheRefreshTask = new CacheRefreshTask4();
		activity.cacheRefreshTask.audio = activity;
		activity.cacheRefreshTask.execute();
	}

	/**
	 * Without the cache service, the context actions fall back to sending intents.
	 */
	static void onCacheDisconnected(Audio25676 activity) {
		activity.audioCacheService = null;
	}

	static void clearTrackInfoItem(Audio25676 activity) {
		activity.pendingTrackItem = null;
	}

	static void clearTrackInfoTask(Audio25676 activity) {
		activity.pendingTask = null;
	}

	static void resetTrackInfoScroll(Audio25676 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
	 * treated as present.
	 */
	private boolean hasTelephony() {
		boolean telephony = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephony = true;
		}

		return telephony;
	}

	/**
	 * Prefers the service's now-playing text, unless it is the no_track placeholder, and adds the
	 * item URI when it is shown. Without a service track, it builds text from the playlist's
	 * current item. Empty text falls back to the app name inside listening_to. Example: service
	 * text S with shown URI U gives listening_to(S), a space, then U.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";

		if (audioService != null && audioService.hasTrack()) {
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackName);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isUriShown()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
		}
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(Audio25676.this, themeMode));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	//**************************************************
	// Progress Indicator Functions
	//**************************************************

	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the menu; it is set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * If the options menu does not exist yet, startProgressWhenReady records the request, and
	 * onCreateOptionsMenu shows the spinner once the refresh item is found.
	 */
	private void showProgressSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending request too, so a later menu creation does not bring the spinner back.
	 */
	final void hideProgressSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	//**************************************************
	// Seek Bar Management
	//**************************************************

	final void updateSeekBar() {
		// Looks the seek bar up every time, since onStop clears it. While this playlist plays, max
		// becomes the duration and the progress and labels show the position, with -1 reading as
		// 0:00. seekBarUpdater is posted one second later, but only while playing. Otherwise the
		// bar is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TimeFormatter.format(currentPosition));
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
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is installed on each call.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener2(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	//**************************************************
	// Bind Service for Playback
	//**************************************************

	private ServiceConnection playbackConnection = new AudioServiceConnection4(this);

	/**
	 * cacheConnection fills audioCacheService; cacheServiceBound makes onStart bind only once and
	 * onStop unbind.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection6(this);
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;

	//**************************************************
	// View.OnClickListener Implementation
	//**************************************************

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent = null;

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// The screen's playlist is pushed first, so play starts this list at its current
				// index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service is on another playlist, previous and next only move this list's
			// cursor and redraw, without playing anything.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio25676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio25676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle_box) {
			// Shuffle toggles; any mode other than SEQUENTIAL turns it off.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (repeatMode) {
			case ALL_TRACKS: {
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			case OFF: {
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			}
		}
	}

	//**************************************************
	// Activity Lifecycle Event Handling
	//**************************************************

	private int displayRotation = -1;

	/**
	 * Inflates the controls, wires click listeners and the action bar, and restores saved dialog
	 * and title state before obtaining the playlist. If the manager is not already loading or
	 * expanding, an expandable playlist is loaded from file and a plain one is built from
	 * resources and shown at once. Otherwise the pending manager broadcast supplies the playlist,
	 * and only the spinner is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);

			// -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
			musicControls.setInflatedId(-1);
			View newControls = musicControls.inflate();
			if(null == newControls)
				musicControls.setVisibility(View.GONE);
			else
			{
				TextView trackName = (TextView) newControls.findViewById(R.id.track_title);
				if (trackName != null) {
					// A parse failure leaves the title at its layout color.
					try {
						int textColor = ColorParser.parse("#bebebe");
						trackName.setTextColor(textColor);
					} 
					catch (IllegalArgumentException iae) {}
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

		View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleBox != null) {
			indicatorShuffleBox.setOnClickListener(this);
		}
		View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatBox != null) {
			indicatorRepeatBox.setOnClickListener(this);
		}

		// Resolved once per instance.
		if (themeMode == -1) {
			themeMode = ActionBarHelper.getThemeId(Audio25676.this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false, styleHelper.shouldUseHomeAsUp(Audio25676.this, "classic"));
			ActionBarHelper.applyTheme(Audio25676.this, actionBar, themeMode);
		}

		ListView listView = getListView();

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio25676_background_image);
		}

		boolean doReloadPlaylist = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Either piece of restored dialog state forces a fresh playlist read below.
			if (showingTrackInfo) {
				doReloadPlaylist = true;
			}

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				doReloadPlaylist = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}  // if savedInstanceState

		needsInitialSync = false;
		if (!Audio25676_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio25676_track_types, R.array.Audio25676_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved file up to a day old may be reused; 0 is passed when track info is being
				// restored.
				long maxFileAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || doReloadPlaylist) {
					maxFileAge = 0l;
				}

				loadPlaylistFromFile(maxFileAge);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio25676/playlist_247539_62321_25676")
						.setTracks(this, R.array.Audio25676_track_files, R.array.Audio25676_track_titles, R.array.Audio25676_track_descriptions, R.array.Audio25676_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(listView);
			}
		} else {
			// A first launch while the manager is busy still works out whether the refresh action
			// applies; on recreation the saved flags already hold it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio25676_track_types, R.array.Audio25676_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio25676_PlaylistManager.isExpanding(this)) {
				showProgressSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);

		ActivityHelper.setup(this);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}  // onCreate()

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows map to playlist indices through indexOffset; negative results are ignored.
		int physicalIndex = position + indexOffset;

		if (physicalIndex >= 0) {
			playTrack(physicalIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list's own scroll state travels in the bundle and is applied once in onResume.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		listState = state.getParcelable("listState");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists recheck the manager: an EXPANDED status re-expands, and a
		// SAVED one reloads the file if it is under a day old.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Audio25676_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then dropped, so later resumes keep the user's scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);

			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		// Saved on every pause, so the next adapter update returns to the same row.
		saveListPosition();

		retainingConfiguration = false;
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeMode);

		playerType = PodcastPreferences.getPlayerType(Audio25676.this);

		// Binds with the START action only when the service is neither bound nor waiting for a
		// bind.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, pairing with onStop, which
		// unregisters and nulls it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
			filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio25676$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio25676$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio25676$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar up to date with whatever the service already holds.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio25676_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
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

		// Cached views are dropped; updateSeekBar and setTrackTitle find them again.
		trackTitleView = null;
		seekBar = null;

		hideProgressSpinner();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTicker != null) {
			progressTicker.stopBlinking();
		}

		AudioService service = audioService;

		// A running track info task is cancelled, and its pending item is cleared with it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// Drops the background image's drawables and the reference to it.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets an intent built now, so it carries the track text as of menu
		// creation.
		if (shareProviderEnabled) {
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

		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, checks the shuffle and repeat submenu entries that match the
		// stored modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				PlaylistMode playlistMode = getPlaylistMode();

				int resourceId = playlistMode == PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(resourceId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int resourceId = R.id.repeat_mode_off;

				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF: {
					resourceId = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					resourceId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					resourceId = R.id.repeat_mode_all;
					break;
				}
				} // switch (repeatMode)

				MenuItem menuItem = repeatSubMenu.findItem(resourceId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId) {
		// Always shows the no-current-track toast; the playlist check does nothing else.
		case R.id.goto_current_track: {
			handled = true;

			if (playlist != null) {
				AudioService localAudioService = audioService;
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;
		}  // case GOTO_CURRENT_TRACK

		// Repeat choices need a playlist; without one they fall through to ActionBarHelper and the
		// superclass.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		// Shuffle choices apply the mode but leave handled false, so ActionBarHelper and the
		// superclass still see the item.
		case R.id.shuffle_mode_on: {
			handled = false;

			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		}

		case R.id.shuffle_mode_off: {
			handled = false;

			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}

		// Saves the scroll position first, since re-expanding replaces the list.
		case R.id.refresh: {
			saveListPosition();

			// re-expand playlist to follow latest changes
			// in parent's playlist data
			expandPlaylist();

			handled = true;

			break;
		}

		case R.id.stop: {
			handled = true;

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			break;
		}  // case stop

		case R.id.share: {
			handled = true;
			startActivity(createShareIntent());
			break;
		}

		}  // switch

		// Unhandled items try ActionBarHelper first, then the superclass.
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True while the track info dialog is up; it is saved as ShowingTrackInfo and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Fills the dialog from the trackInfo fields. Artist, album, year, shoutcast and
		// description each have a heading, a line and a text view, hidden together when the value
		// is empty. A missing title shows track_has_no_title.
		case DIALOG_TRACK_INFO: {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistTag = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTag != null) {
							artistTag.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTag != null) {
							artistTag.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumTag = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTag != null) {
							albumTag.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTag != null) {
							albumTag.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearTag = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTag != null) {
							yearTag.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearTag != null) {
							yearTag.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastTag = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTag != null) {
							shoutcastTag.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTag != null) {
							shoutcastTag.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionTag = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTag != null) {
							descriptionTag.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// dialog lays out its text.
							ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (trackInfoScrollView != null) {
								trackInfoScrollView.post(new ScrollToPositionRunnable4(this, trackInfoScrollView));
							}
						}
					} else  {
						if (descriptionTag != null) {
							descriptionTag.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}  // case DIALOG_TRACK_INFO

		// Starts the fetch for pendingTrackItem. Live streams use RemoteInfoTask, assets use
		// MetadataLoadTask on an opened file descriptor, and other items use MetadataLoader. Each
		// task becomes pendingTask so that it can be cancelled later. A null item posts the error
		// runnable instead.
		case DIALOG_GETTING_TRACK_INFO: {
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.getSource().isLiveStream()) {
					pendingTrackItem = audioItem;
					MetadataListener callback = new MetadataListener(this, audioItem);

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
					pendingTask = remoteInfoTask;
					remoteInfoTask.execute(new String[]{audioItem.getUri()});
				} else {
					pendingTrackItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						MetadataLoadTask assetTask = new MetadataLoadTask(callback);
						pendingTask = assetTask;
						try {
							String fileName = audioItem.getUri();
							String folderName = playlist != null ? playlist.getFolder() : null;
							// The asset path is folder/file when the playlist names a folder; for
							// example, folder a and file 1.mp3 give a/1.mp3.
							String path = fileName;
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + fileName;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{descriptor});

						} catch (IOException e) {
							// An asset that cannot be opened clears the pending task and item, and
							// posts ShowTrackInfoRunnable2 for the item instead.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackInfoRunnable2(this, audioItem));
							}
						}
					} else {
						MetadataLoader remoteTask = new MetadataLoader(callback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.getUri()});
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new TrackInfoErrorRunnable2(this));
			}
			break;
		}  // case DIALOG_GETTING_TRACK_INFO
		}  // switch
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds dialogs 0, 2 and 3. The track info dialog keeps its inflated view in
		// trackInfoView for onPrepareDialog and onSaveInstanceState.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT: {
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		}  // case DIALOG_ABOUT

		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new OkClickListener(this))
			.setOnCancelListener(new CancelDismissListener(this))
			.create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Current track info task; it is replaced on each fetch and cancelled in onDestroy.
	 */
	TrackInfoTask pendingTask;
	private Audio25676$AudioServiceReceiver audioServiceReceiver;
	private Audio25676$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheRefreshTask4 cacheRefreshTask;

	/**
	 * Overwritten in onStart from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private Audio25676$SetRingtoneReceiver setRingtoneReceiver;

	private ImageView backgroundImage;

	/**
	 * Created during construction, which runs on the main thread, so runnables posted to it update
	 * views on that thread.
	 */
	private final Handler uiHandler = new Handler();

	boolean seeking = false;

	/**
	 * The screen's current playlist; PlaylistManagerReceiver replaces it on every load or
	 * expansion.
	 */
	Playlist playlist;

	PlaylistLoadTask playlistLoader;
	boolean needsInitialSync;
}  // Audio25676
