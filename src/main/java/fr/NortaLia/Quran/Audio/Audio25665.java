/*
 * A list screen that shows the tracks of one fixed playlist and drives an AudioService and an
 * AudioCacheService, both bound in onStart and released in onStop. The playlist is either built
 * directly from resource arrays or, when expandable, loaded and expanded by
 * Audio25665_PlaylistManager, whose answers come back as broadcasts to PlaylistManagerReceiver.
 * Player state, position and title changes arrive through AudioServiceReceiver, which calls back
 * into package-visible fields and methods such as updateSeekBar, setTrackTitle and
 * updatePlayPauseButtons. Shuffle and repeat modes live in a shared preferences file and are
 * copied into both the screen's playlist and the service's playlist on each change. Most commands
 * reach the service as startService intents built from its action strings, while refresh,
 * setAutoResume and seekTo go straight to the bound instance.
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
 * The main activity for Audio25665.  It displays and handles input for the list of tracks
 * and keeps track of much of the state of this playlist.
 */
public class Audio25665 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved under TrackInfoScrollY and restored in
	 * onCreate so a recreated dialog can return to the same place.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings fill track info dialog 2. onPrepareDialog hides the artist, album, year,
	 * shoutcast and description rows whose string is null or empty, and all six survive recreation
	 * through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is loading. It is saved as GettingTrackInfo so a recreated
	 * screen knows a lookup was under way, and cleared when the asset cannot be opened or the
	 * screen is destroyed.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running details lookup, kept so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when the track resource arrays need the playlist manager to expand them; such a
	 * playlist is loaded on create, reloaded or re-expanded on restart and saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request read by populateList to auto-start track 0; onCreate clears it.
	 */
	boolean needsListRefresh;
	/**
	 * List scroll state carried from onRestoreInstanceState to the next onResume, which applies it
	 * once and clears it.
	 */
	private Parcelable savedListState;
	boolean showingTrackInfo;
	/**
	 * Added to each list position to get the playlist index, in row clicks and in both context
	 * menu methods.
	 */
	private int listOffset;
	/**
	 * The playlist this screen shows; it may differ from the one the audio service is playing,
	 * which is what isPlayingPlaylist tests.
	 */
	Playlist playlist;
	int themeId;
	/**
	 * Seek bar and time label are package-visible so the service receiver can update them; onStop
	 * nulls seekBar and updateSeekBar looks it up again.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; the receivers
	 * compare it with no_track and it is saved as StatusText.
	 */
	String statusText;
	/**
	 * The bound playback service; onDestroy sets it back to null.
	 */
	AudioService audioService;
	/**
	 * The three receivers are registered in onStart and unregistered and nulled in onStop, so each
	 * is registered at most once per start.
	 */
	private Audio25665$AudioServiceReceiver audioServiceReceiver;
	private Audio25665$SetRingtoneReceiver setRingtoneReceiver;
	private Audio25665$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while cacheConnection is bound; onStart binds only when it is false and onStop unbinds
	 * only when it is true.
	 */
	boolean serviceBound;
	/**
	 * The bound cache service; when null, downloads and deletions fall back to intents sent to
	 * AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Player type read from preferences in onStart; the constructor starts it as STREAM.
	 */
	private PlayerType playerType;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast;
	/**
	 * The cache refresh pass started by onServiceReady; it is cancelled before a new pass starts
	 * and in onStop.
	 */
	private TrackInfoTask cacheRefreshTask;
	/**
	 * bound marks a live audio service binding, while bindRequested keeps onStart and playTrack
	 * from binding again while a bind is pending; onStop clears both after unbinding.
	 */
	boolean bound;
	private boolean bindRequested;
	/**
	 * Switches for the context menu entries and the share action; the constructor sets all five to
	 * true.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareActionEnabled;
	/**
	 * Refresh item of the options menu; null before the menu is built or when the item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgressAction runs before the menu exists; onCreateOptionsMenu then shows the
	 * spinner and the flag is cleared.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; set for expandable playlists and saved as
	 * NeedRefreshAction.
	 */
	private boolean playlistNeedsRefresh;
	PlaylistLoadTask playlistListener;
	boolean stopping;
	/**
	 * Handler created on the constructing thread, used to post error runnables from the track info
	 * loading.
	 */
	private final Handler uiHandler;
	/**
	 * Drives the blinking of the current time label while paused; onDestroy stops it.
	 */
	ProgressTicker progressTicker;
	/** The blink runnable's toggle: true when its next run shows the time label. */
	boolean blinkVisible;
	/**
	 * Posted on the seek bar one second after each updateSeekBar call made while the service is
	 * playing.
	 */
	Runnable seekUpdater;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * Connections are created once in the constructor and reused for every bind and unbind, since
	 * unbindService needs the same instance that was used to bind.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Static, so shared by all instances of the screen; the static initializer sets it to true.
	 */
	private static boolean continuousPlay;
	/**
	 * Decides whether the action bar shows home-as-up; asked in onCreate.
	 */
	private static HomeAsUpHelper homeAsUpHelper;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfiguration;

	/**
	 * Builds the share text for one item. With a title and any of album, artist and year, the text
	 * reads title (album, artist, year) with only the present parts, joined by commas; for example
	 * title A, no album, artist B and year 2001 give A (B, 2001). When isUriShown is set the URI
	 * follows after a space. Without a title only the URI is used. The text is finally placed in
	 * the listening_to format string, even when it is empty.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear) {
					desc = title + " ";
					desc += "(";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					}
					else if (hasArtist) {
						desc += artist;
						if (hasYear) {
							desc += ", " + year;
						}
					}
					else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				else {
					desc = title;
				}
				if (item.isUriShown()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.getUri();
				}
			}
			else {
				String track = item.getUri();
				if (track != null && track.length() > 0) {
					desc = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * its item is not a live stream, and that a ringtone, unlike a notification or alarm sound, is
	 * only set on a device with a phone; each failed check shows a long toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type. ringtoneType must be one
	 * of the three types ringtoneTypeName handles, or building the toast text throws.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						// Cannot set streaming audio as ringtone.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", item);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
	 * largest acceptable age; 86400000 is 24 × 60 × 60 × 1000 ms, one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.action.LOAD", null, this,
				Audio25665_PlaylistManager.class);
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25665_playlist.json");
		intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use and reusing it
	 * afterwards. It then restores the scroll position saved by saveListPosition.
	 */
	void populateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio25665);
				setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The position comes from the activity's own preferences written by saveListPosition;
            // with nothing saved both values default to 0, the top of the list. It is applied
            // through getListView rather than through the listView argument.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedListIndex = prefs.getInt("listIndex", 0);
                int savedListTop = prefs.getInt("listTop", 0);
                ListView list = getListView();
                list.setSelectionFromTop(savedListIndex, savedListTop);
            }

            // After a refresh, track 0 starts automatically when the service asks for auto-play or
            // is stopped on some other playlist. The flag is cleared so this happens once.
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldAutoPlay() || 
                    (audioService.isStopped() && !isMyPlaylist)) {
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }

	/**
	 * Any mode other than SHUFFLE, including unknown ones, shows the off icon.
	 */
	void updateShuffleIcon(PlaylistMode mode) {
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
	}

    /**
     * Applies the mode to the screen's playlist, reshuffling it when the mode is SHUFFLE, then to
     * the service's playlist. It stores the mode under PLAYLIST_MODE in the shared preferences
     * file that getPlaylistMode reads, and shows toastText only when it is non-empty.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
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
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is reshuffled only when its order differs from the
                    // screen's, so a service list already in the screen's freshly shuffled order
                    // keeps that order.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(mode);
        
        // commit writes synchronously, so the next getPlaylistMode call sees the new value.
        SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One icon per mode; unknown modes show the off icon.
     */
    void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the screen's playlist, updates the icon and stores the
     * mode under REPEAT_MODE, the key getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast, so quick taps on the mode toggles replace the shown text instead of
     * queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pause shows and play hides only when the caller's flag is true and the service is playing
     * this screen's playlist; otherwise play shows, for example while the service plays another
     * playlist or is not yet connected.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks trackNumber as current, hands the whole playlist to the service and starts the play
     * action for that index. The list adapter must already be set, since the item is looked up
     * through it, and with no service connected only the current index changes. Nulling
     * trackTitleView makes updateSeekBar look the view up again and set the title from the
     * service. Without a binding, the play intent itself is used to bind.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        
        AudioItem item = (AudioItem) getListAdapter().getItem(trackNumber);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", trackNumber);
                startService(intent);

                trackTitleView = null;

                if (bound) {
                    updateSeekBar();
                }
                else {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Looks up the view on first use and caches it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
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
     * statusText is updated even when the title view cannot be found, so saved state and the
     * receivers' no_track checks still see the latest text.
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
     * Hands the manager a playlist built without tracks, carrying the fixed id, the stored modes
     * and this class as owner, then asks it to fill that playlist from the four track resource
     * arrays and save it to the same file loadPlaylist reads. The spinner shown here stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. If building fails, the list is
     * redrawn from the playlist the screen already has.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio25665_PlaylistManager.class);

        // This local shadows the playlist field, which the receiver replaces once expansion
        // finishes.
        Playlist playlist =
                new PlaylistBuilder(this).setId("Audio25665/" + "playlist_247539_62321_25665").
                        setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (playlist != null) {
            Audio25665_PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25665_track_files);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25665_track_titles);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25665_track_descriptions);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25665_track_types);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25665_playlist.json");
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressAction();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    /**
     * Preferences come first and default to OFF when no mode is stored, so the playlist, service
     * and OFF fallbacks below run only if getSharedPreferences returns null. A stored string that
     * is not a RepeatMode name makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key and defaulting to
     * SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                }
                else {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

	/**
	 * Stores the first visible row and the pixel offset of its top edge; a list scrolled so row 12
	 * sits 30 pixels above the top stores 12 and -30, which populateList replays through
	 * setSelectionFromTop. An empty list stores offset 0. The playlist's player state and current
	 * index are saved alongside.
	 */
	private void saveListPosition() {
		ListView list = getListView();
		int listIndex = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", listTop);
				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

    /**
     * True only when the service is connected, a playlist is shown and isSamePlaylist matches it
     * with the service's playlist.
     */
    final boolean isPlayingPlaylist() {
        boolean playing;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        else {
            playing = false;
        }
        return playing;
    }

    // Whether the cache holds a file for the given URI.
    boolean isCached(String uri) {
        // getPath maps the URI to a cache file path; the answer is false without a bound cache
        // service or for a null or empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one.
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is simply handed over. With an identical
        // one, only the player state is copied first. If the service follows a different playlist
        // the method returns and leaves the service untouched. Otherwise the current index is
        // carried over: the old index is reused while it still points at the service's current
        // item, else that item is searched in the new playlist by item and then by URI, so a match
        // at 5 gives current index 5. An index that stays -1 leaves the new playlist's index
        // unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist trackingPlaylist = audioService.getPlaylist();
            if (trackingPlaylist != null) {
                Playlist.isDebugEnabled();
                // isIdentical compares against the screen's playlist field, which the receiver
                // sets to newPlaylist before calling.
                if (!trackingPlaylist.isIdentical(playlist)) {
                    if (!trackingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = trackingPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSameItem(trackingPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * False only when the telephony service reports PHONE_TYPE_NONE; when no TelephonyManager is
     * returned a phone is assumed.
     */
    private boolean canSetRingtone() {
        boolean hasPhone;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * When the service has a track, the text is its now-playing text in listening_to form, unless
     * that equals no_track, followed by the URI when the item shows it. Otherwise, with a current
     * index in the screen's playlist, describeItem supplies the text. An empty result becomes
     * listening_to with the app name, and the intent is a plain-text ACTION_SEND.
     */
    private Intent buildShareIntent() {
        String description = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
              description = getString(R.string.listening_to, trackName);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isUriShown()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
            description = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }
        Intent intent =  new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        return intent;
    }

	/**
	 * Puts the indeterminate progress view in the refresh item; before the menu exists it only
	 * records the request in progressPending, which onCreateOptionsMenu replays.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Also clears a pending request, so a spinner asked for before the menu existed is not shown
	 * later.
	 */
	final void hideProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

    /**
     * Looks the seek bar up again on each call, since onStop nulls it. The bar is enabled only
     * while the service plays this playlist; its maximum is the track duration, and a position or
     * duration of -1 shows 0:00. When the title view was dropped by playTrack or onStop, the title
     * is reset from the service. While playing, seekUpdater is scheduled one second later, and a
     * new change listener is attached on each call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new Audio25665SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed to the manager
     * beforehand through setCurrentPlaylist.
     */
    final void savePlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.action.SAVE",
                null, this, Audio25665_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25665_playlist.json");
        Audio25665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	public Audio25665() {
		super();
		// -1 marks themeId as not yet set; onCreate fills it.
		themeId = -1;
		// Stream player until onStart reads the preference.
		playerType = PlayerType.STREAM;
		toast = null;
		bound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareActionEnabled = true;
		stopping = false;
		// Handler() binds to the looper of the constructing thread; the framework constructs
		// activities on the main thread, so posts run there.
		uiHandler = new Handler();
		lastRotation = -1;
		audioConnection = new AudioConnection(this);
		cacheConnection = new CacheConnection(this);
		progressTicker = new ProgressTicker(new ProgressCallback(this));
		seekUpdater = new SeekUpdater(this);
	}

    /** The screen's auto-play request, handed to AudioService.setAutoResume on connect. */
    static boolean isContinuousPlay() {
        return continuousPlay;
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    static void onServiceReady(Audio25665 activity) {
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
        // Expects audioService to be set; a null service throws here.
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());

        // An earlier pass is cancelled first so only the newest one updates the rows.
        if (activity.cacheRefreshTask != null) {
            activity.cacheRefreshTask.cancel(true);
        }

        Audio25665CacheRefreshTask task = new Audio25665CacheRefreshTask();
        task.owner = activity;
        activity.cacheRefreshTask = task;
        task.execute();
    }

    static {
        // Continuous play starts on for every instance.
        continuousPlay = true;
        homeAsUpHelper = new HomeAsUpHelper();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        // The tracker is told before the superclass finishes the screen.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play sends the service this screen's playlist and its current index, or 0 without a
     * playlist; pause and stop send the plain actions. Previous and next go to the service only
     * while it plays this playlist, and otherwise just move the screen's own current index and
     * redraw the rows. The shuffle box toggles between sequential and shuffle, and the repeat box
     * cycles off, one track, all tracks, then off again.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is set and refreshed before the intent, so the index sent
                    // refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (viewId == R.id.indicator_shuffle_box) {

                PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (viewId == R.id.indicator_repeat_box) {

                RepeatMode repeatMode = getRepeatMode();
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
	 * The item id carries the list position given to menu.add and the group id names the action: 1
	 * to 3 set a ringtone, notification or alarm sound, 4 shares, 6 starts the track info lookup,
	 * 11 and 12 download with and without auto-play, 13 cancels a download, 14 and 15 play, 16
	 * pauses, 17 stops, 18 rewinds to the start and 19 deletes the cached file. An id of -1 or an
	 * unknown group goes to the superclass.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int position = item.getItemId();
		if (position != -1) {
			// listOffset is added here because onCreateContextMenu stored the unadjusted position
			// as the item id.
			position += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled)
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                            }
                            intent =  new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.getSource().isLiveStream();
                        pendingTrackInfoItem = item2;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.getSource().isLiveStream()) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts AudioCacheService, with AUTOPLAY set to the
                            // same value as the third startDownload argument.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            case 16:
                // Pause, like stop below, acts only when the position is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isMyPlaylist && playlist.isCurrentIndex(position);
                    if (isMyPlaylist && isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isMyPlaylist && playlist.isCurrentIndex(position);
                    if (isMyPlaylist && isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                boolean updatedListAdapter = false;
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isMyPlaylist && playlist.isCurrentIndex(position);
                    // On the service's current track the player also seeks to 0; on any other
                    // track only the cached playback position is reset, which needs the cache
                    // service. Rows are redrawn only when one of these changes was made.
                    if (isMyPlaylist && isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        }
                        updatedListAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        updatedListAdapter = true;
                    }
                    
                    if (updatedListAdapter) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
			case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        }
                        else {
	                        Intent cacheIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
	                                getApplicationContext(), AudioCacheService.class);
	                        cacheIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
	                        startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the controls, wires the click listeners, applies the theme and restores saved dialog
     * and title state, then obtains the playlist. It is built straight from the resource arrays
     * when it needs no expansion, or requested from the playlist manager, whose reply reaches the
     * receiver registered in onStart. If the manager is already loading or expanding, no new
     * request is made, and the spinner shows while it expands.
     */
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    // A colour the parser rejects leaves the layout's default colour.
                    try {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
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
            // themeId is filled from ActionBarHelper.getThemeId here and passed to the
            // action bar styling and to ActionBarHelper.getAppName.
            themeId = ActionBarHelper.getThemeId(this);
        }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                ActionBarHelper.setup(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
                ActionBarHelper.applyTheme(this, actionBar, themeId);
            }
        
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
           ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio25665_background_image);
        }
        
        // True when the saved state shows a track info lookup under way or its dialog showing.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            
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
            playlistNeedsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsListRefresh = false;
        
        // Skipped when the manager is already busy, so a recreated screen does not start a second
        // load.
        if (!Audio25665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio25665_track_types, R.array.Audio25665_track_files);
            if (playlistExpandable) {
                playlistNeedsRefresh = true;
                // A saved playlist up to a day old will do, unless track info is being shown
                boolean mustLoadNow = showingTrackInfo || gettingTrackInfo;
                loadPlaylist((mustLoadNow ? 0L : 86400000L));
            }
            else {
                playlist = new PlaylistBuilder(this).setId("Audio25665/" + "playlist_247539_62321_25665").
                        setTracks(this, R.array.Audio25665_track_files,
                        R.array.Audio25665_track_titles, R.array.Audio25665_track_descriptions,
                        R.array.Audio25665_track_types).
                        setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                populateList(listView);
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {          
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio25665_track_types, R.array.Audio25665_track_files);
                playlistNeedsRefresh = playlistExpandable;
            }
            if (Audio25665_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }
        
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this);

		ActivityHelper.setup(this);

        // Remember the rotation at creation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Entries are added only for a valid playlist position. Each entry's item id is the unadjusted
     * list position, which onContextItemSelected offsets again, and its group id selects the
     * action there; the track info entry also needs a non-null item.
     */
    @SuppressWarnings("deprecation")
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = contextMenuInfo.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.getTitle();
                menu.setHeaderTitle(title);
                
                menu.add(6, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs canSetRingtone() to be true, the same test setAsRingtone
            // applies.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, contextMenuInfo.position, 0, R.string.audio_context_menu_share); 
            }
       }
    }

	/**
	 * Dialog 0 is the about box, 2 shows track details in trackInfoView for onPrepareDialog to
	 * fill, and 3 is the indeterminate progress shown while details load; other ids go to the
	 * superclass.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkListener(this))
					.setOnCancelListener(new Audio25665DialogCancelListener(this)).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio25665ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider receives an intent built now, so its text reflects the track at menu
	 * creation. The refresh item is kept only when playlistNeedsRefresh is set, and keeping it
	 * also replays a spinner requested before the menu existed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem wireShareItem = menu.findItem(R.id.share);
			if (wireShareItem != null) {
				ShareActionProvider sap = (ShareActionProvider) wireShareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the list menu, so its items follow.
		inflater.inflate(R.menu.default_options_menu, menu);

		if (playlistNeedsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showProgressAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // The blinking time label stops with the screen.
        if (progressTicker != null) {
            progressTicker.stopBlinking();
        }
 
        AudioService service = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // The background drawable is released from both the image and background slots.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // trackNumber is the playlist index; negative values are ignored.
        int trackNumber = position + listOffset;
        if (trackNumber >= 0) {
            playTrack(trackNumber);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles the screen's own menu items; repeat items count as handled only when a playlist
     * exists, and anything unhandled goes to the common helper and then the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
        // This item answers with the no_current_track toast whether or not a playlist exists.
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService service = audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        // The shuffle choices leave result false, so the item is still offered to
        // ActionBarHelper.handleMenuItem and then the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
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
        case R.id.share:
            startActivity(buildShareIntent());
            result = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first so populateList can restore it once the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		}

			// Items shared by all option menus are handled by the common helper.
			if (result || ActionBarHelper.handleMenuItem(this, item)) {
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
    }

    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListPosition();
        retainingConfiguration = false;
    }

		/**
		 * For dialog 2, when showingTrackInfo is set, each field row shows its string, or hides
		 * together with its heading and divider when the string is null or empty; a missing title
		 * shows track_has_no_title instead. For dialog 3 it starts the details lookup for
		 * pendingTrackInfoItem.
		 */
		@SuppressWarnings("deprecation")
		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			if (id == 2) {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView
								.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null
									&& trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							}
							else {
								textView
										.setText(getString(R.string.track_has_no_title));
							}
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null
								&& trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null
								&& trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null
								&& trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null
								&& trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted rather than run at once, so the scroll happens after
									// this method returns.
									scrollView.post(new Audio25665ScrollRunnable(this,scrollView));
								}
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
			} else if (id == 3) {
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams are queried remotely by URI. Asset items are read through an
					// asset file descriptor under the playlist folder, so folder audio and URI
					// t1.mp3 open audio/t1.mp3. Other items are loaded by URI.
					if (item.getSource().isLiveStream()) {
						pendingTrackInfoItem = item;
						Audio25665StreamInfoCallback callback = new Audio25665StreamInfoCallback(this,item);
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						pendingTrackInfoItem = item;
						Audio25665TrackInfoCallback callback = new Audio25665TrackInfoCallback(this,item);
						if (item.isAsset()) {
							MetadataLoadTask task = new MetadataLoadTask(callback);
							trackInfoTask = task;
							try {
								String trackFile = item.getUri();
								String audioFolder = (playlist != null) ? playlist.getFolder() : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									trackFile = audioFolder + "/" + trackFile;
								}
								AssetFileDescriptor afd = getAssets().openFd(trackFile);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new MetadataErrorRunnable(this,item));
								}
							}
						} else {
							MetadataLoader loader = new MetadataLoader(callback);
							trackInfoTask = loader;
							loader.execute(item.getUri());
						}
					}
				} else {
					// With no pending item an error toast is posted instead.
					if (uiHandler != null) {
						uiHandler.post(new Audio25665ErrorToastRunnable(this));
					}
				}
			}

		}

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; an unknown repeat mode checks off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int shuffleItemId = (mode == PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleChoice = shuffleMenu.findItem(shuffleItemId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int repeatItemId = 0;
                switch (mode) {
                case OFF:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatItemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status runs the expansion again and a
	 * SAVED status reloads the file, accepting a copy up to one day old.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus newStatus = Audio25665_PlaylistManager.getStatus(this);
            if (newStatus == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            }
            else if (newStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied to the list in onResume rather than here.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityTracker.onResume(this);
	}

    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate and onRestoreInstanceState read back. The
     * dialog's scroll offset is saved only while the track info dialog is showing and its view
     * exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
       
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", playlistNeedsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the audio service with a START intent unless a binding exists or is pending, binds the
     * cache service and registers the three receivers, then syncs the seek bar. Bindings and
     * receivers are undone in onStop, so each start pairs with one stop.
     */
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateTheme(actionBar, themeId);
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio25665$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio25665$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25665.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio25665$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Runs last, after the receivers are in place, so the bar reflects the service as of this
        // start.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views so
     * onStart and updateSeekBar look them up again.
     */
    protected void onStop() {
        super.onStop();
        
		if (playlistExpandable && !Audio25665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (bound) {
            unbindService(audioConnection);
            bound = false;
            // bindRequested is cleared with bound so the next onStart binds again.
            bindRequested = false;
        }
        if (serviceBound) {
            unbindService(cacheConnection);
            serviceBound = false;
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
        
        trackTitleView = null;
        seekBar = null;
        hideProgressAction();
        
        ActivityTracker.onStop(this);
    }

    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

}
