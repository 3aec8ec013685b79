/*
 * Drives a list screen for one fixed set of tracks. onCreate either builds the playlist straight
 * from resource arrays or asks Audio27282_PlaylistManager to load or expand it, and in that case
 * the result arrives later as a broadcast to Audio27282$PlaylistManagerReceiver. Playback commands
 * go to AudioService as intents passed to startService, while the bound service object is read
 * directly for state. The cache service is called directly when bound and reached through intents
 * otherwise. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters whatever is bound and registered, then nulls trackTitleView and seekBar so they are
 * looked up again. Track info is fetched by a task that onPrepareDialog starts for the loading
 * dialog.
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
 * Screen that lists one fixed playlist, with transport controls driven through AudioService and a
 * context menu for each track. The activity keeps its own Playlist in playlist. The service may be
 * playing that playlist or another one, so most controls check isPlayingPlaylist before sending
 * the service an action. Shuffle and repeat modes are stored in the shared preferences file
 * "fr.NortaLia.Quran.Audio.AudioActivity", so they outlive this screen. The list scroll position,
 * player state and current track go to this activity's own preferences.
 */
public class Audio27282 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Id given to every Playlist this screen builds, both in onCreate and in expandPlaylist.
	 */
	private static String playlistName = "Audio27282/playlist_247539_62321_27282";
	/**
	 * File name that load, expand and save requests all pass to Audio27282_PlaylistManager, so all
	 * three work on the same file.
	 */
	private static String playlistFileName = "Audio27282_playlist.json";
	/**
	 * Read through isContinuousPlay and getContinuousPlay, which return the same value.
	 */
	private static boolean continuousPlay = true;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * -1 means the theme has not been read yet. onCreate fills it once from ActionBarHelper, and
     * it is then passed when the action bar theme is updated and when the app name is used for
     * share text.
     */
    int themeMode = -1;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick taps on shuffle or repeat replace its text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * onStart binds the cache service only while this is false, and onStop clears it after
     * unbinding.
     */
    boolean cacheServiceBound;
    /**
     * serviceBound and bindRequested gate the AudioService binding. bindRequested is set as soon
     * as bindService is called, so onStart and playTrack do not bind a second time while a
     * connection is pending, and onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateContextMenu adds and are checked again in
     * onContextItemSelected; shareOptionEnabled decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Null until the service connects and again after onDestroy, so each use checks it or sits
     * behind isPlayingPlaylist.
     */
    AudioService audioService;
    
    boolean blinkVisible = false;

    /**
     * Posts the track-info fallback runnables from onPrepareDialog to the main thread, so they run
     * after the current dialog callback returns.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    PlaylistLoadTask playlistLoadTask;

    /**
     * Each receiver is null whenever it is not registered. onStart registers only null ones and
     * onStop unregisters and nulls them, so register and unregister calls stay paired.
     */
    private Audio27282$AudioServiceReceiver audioServiceReceiver;
    private Audio27282$SetRingtoneReceiver ringtoneReceiver;
    private Audio27282$PlaylistManagerReceiver playlistManagerReceiver;

    
    /**
     * The same connection object must be passed to bindService and to unbindService.
     */
    private ServiceConnection playerConnection = new PlaybackServiceConnection3(this);

    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection10(this);

    /**
     * Ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills it on
     * every show.
     */
    private static final int ABOUT_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOADING_TRACK_INFO_DIALOG = 3;

    private View trackInfoView;

    /**
     * Group ids for context menu entries. onContextItemSelected switches on the group id, while
     * the item id carries the list position.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;
    private static final int QUEUE_ID = 11;
    private static final int QUEUE_ONCE_ID = 12;
    private static final int REMOVE_ID = 13;
    private static final int PLAY_ID = 14;
    private static final int STREAM_ID = 15;
    private static final int JUMP_TO_id = 16;
    private static final int PAUSE_ID = 17;
    private static final int STOP_ID = 18;
    private static final int PURGE_ID = 19;


    private ImageView backgroundImageView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Makes the current-time label blink while playback is paused; the pause paths start it and
     * the other states stop it.
     */
    ProgressTicker progressTimer = new ProgressTicker(new BlinkTask2(this));
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string.
     */
    String statusText;

    /**
     * Track-info dialog state. The strings are saved in onSaveInstanceState and read by
     * onPrepareDialog, so a dialog recreated after rotation shows the same values.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo so that onCreate knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    private CacheSyncTask2 cacheSyncTask;
    TrackInfoTask trackInfoTask;

    /**
     * True when the track arrays mark the playlist as expandable. In that case the list comes from
     * Audio27282_PlaylistManager instead of being built directly.
     */
    private boolean playlistExpandable;
    Playlist playlist;
    /**
     * Set false in onCreate and consumed by refreshListAdapter, which clears it after at most one
     * auto-start.
     */
    boolean needsPlaylistSync;
    /**
     * True only between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * ListView state saved in onSaveInstanceState, applied in onResume and then cleared, so it is
     * applied once.
     */
    private Parcelable listState;

    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the refresh menu item existed. onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Added to each list position to get a playlist index; with the default 0, row 3 is track 3.
     */
    private int indexOffset;


	
	/**
	 * Builds the listening text for one item. Title "T" with album "A", no artist and year "Y"
	 * gives "T (A, Y)". Title "T" with only artist "B" gives "T (B)", and a title alone gives "T".
	 * A shown location is appended after a space. When the title is null or empty, only the
	 * location is used and isUriShown is not consulted. A null item gives empty text. The
	 * result is always wrapped in the listening_to format.
	 */
	private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            
            if (text != null && text.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked: album A, artist B and year Y give "T (A, B, Y)"; artist B and year Y
                // with no album give "T (B, Y)"; year Y alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isUriShown()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                String track = item.getUri();
                if (track != null && track.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for TYPE_RINGTONE only, canSetRingtone is true. Each
     * failure shows a long toast and stops. Only when all checks pass is SetRingtoneService
     * started with the item, the playlist folder and the type. ringtoneType must be one of the
     * three RingtoneManager types, because getRingtoneTypeName throws on anything else on the
     * toast paths.
     */
    private void setRingtoneFromItem(int selectedItem, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // isValidIndex keeps an out-of-range index away from getItem; such an index ends
                // in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem) : null;
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (canSetRingtone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // comes back as the RINGTONE_SET or ERROR broadcast that
                        // Audio27282$SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio27282_PlaylistManager to load this screen's saved playlist file. maxAge is in
     * milliseconds, and callers pass 86400000 (one day) or 0. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at Audio27282$PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.action.LOAD", null,
                this, Audio27282_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist. The first call creates the adapter, and later calls hand the new
     * playlist to the existing adapter. It then scrolls to the position that savePlaylistState
     * stored and, if a sync is pending, may start playback. Nothing happens when listView is null.
     */
    @SuppressWarnings("unchecked")
	void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio27282));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row and pixel offset come from this activity's own preferences, written by
            // savePlaylistState; both default to 0, the top of the list.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Starts track 0 only when the service asks for auto-play, or is stopped on a different playlist. The
            // flag is cleared whether or not playback starts, so one request triggers at most one
            // start.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                // Worked: if the service is stopped on another playlist, track 0 starts; if it is
                // stopped on this one and does not ask for auto-play, nothing starts.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldAutoPlay()
                        || audioService.isStopped() == true && playingPlaylist == false) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE, including SEQUENTIAL, shows the shuffle-off icon. A missing
     * indicator view is skipped.
     */
    void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the shuffle setting to this screen's playlist and to the service's, redraws the
     * indicator and stores the mode name under PLAYLIST_MODE. The toast appears only when a
     * message is given, and the menu callers pass null to stay silent.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // This screen's list is shuffled first. The service's list is shuffled only when
                // its order differs from that result, so a list already in that order is not
                // shuffled again. Without an own playlist, the service's list is shuffled.
                boolean needsShuffle = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences settings = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unlisted mode show the repeat-off icon.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets repeat on the service and on this screen's playlist, redraws the indicator, stores the
     * mode name under REPEAT_MODE and shows the toast only when a message is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the shared toast on first use and afterwards only swaps its text; a null or empty
     * message is ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this screen's playlist, so playback of another list shows play here. Either
     * button is looked up again if its field is null.
     */
    void updatePlayPauseButtons(boolean playing) {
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

    /** Whether the given location has already been stored by the cache service. */
    boolean isCached(String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getPath(location)).exists();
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
    static void showPausedState(Audio27282 activity) {
        if (activity.progressTimer != null && activity.currentTimeView != null) {
            activity.progressTimer.startBlinking();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs refreshListAdapter, which also performs any playback start pending in
     * needsPlaylistSync.
     */
    static void startPendingSync(Audio27282 activity) {
        activity.refreshListAdapter(activity.getListView());
    }

    /** Puts the list back at the first row and offset that the saved list position holds. */
    static void restoreListScroll(Audio27282 activity) {
        SharedPreferences settings = activity.getPreferences(MODE_PRIVATE);
        activity.getListView().setSelectionFromTop(settings.getInt("listIndex", 0), settings.getInt("listTop", 0));
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    static void onPlaybackReady(Audio27282 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        // audioService must already be set before this is called.
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());

        // Any earlier cache pass is cancelled, so only one runs at a time.
        if (activity.cacheSyncTask != null) {
            activity.cacheSyncTask.cancel(true);
        }

        activity.cacheSyncTask = new CacheSyncTask2();
        // The task gets its activity before execute.
        activity.cacheSyncTask.activity = activity;
        activity.cacheSyncTask.execute();
    }

    /**
     * With the cache service dropped, onContextItemSelected takes its intent paths and isCached
     * returns false.
     */
    static void onCacheDisconnected(Audio27282 activity) {
        activity.audioCacheService = null;
    }

    static void clearTrackInfoItem(Audio27282 activity) {
        activity.trackInfoItem = null;
    }

    static void clearTrackInfoTask(Audio27282 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio27282 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Starts the given playlist index on the service. The index is set on this screen's playlist,
     * the service is handed that playlist, and the play action is sent with TRACK_INDEX. The list
     * adapter must exist, since the item is read from it. With no item or no service, nothing is
     * sent.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and write the
            // service's now-playing text into it.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent; if it is bound,
            // the seek bar is refreshed at once.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Hands a freshly loaded playlist to the service, keeping the track it is on. */
    void syncPlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service already holds this screen's current playlist, its index is kept
                // as is. Otherwise the service's list must be the same playlist, or the service is
                // left alone on its other list.
                if (!playerPlaylist.isIdentical(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Worked: if the service's index 4 still points at the item it plays, the new
                    // list also gets index 4. If not, the playing item is looked up in the new
                    // list, first as an item and then by location, so a track that moved to 2
                    // gives 2; a miss gives -1.
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSameItem(playerPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(playingItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's player state; a service holding no playlist
                // gets the new list with no state copied.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Looks up the total-time label on first use; a missing label is skipped.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Names a RingtoneManager type for the toasts; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Looks up the current-time label on first use; a missing label is skipped.
     */
    void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated before the view, so saved state and the no_track checks see the title
     * even when no title view exists.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds a playlist from this screen's id, source, modes and owner, without the track arrays,
     * and asks the manager to fill it from the four arrays and save it afterwards. The spinner
     * stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast reaches
     * Audio27282$PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio27282_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
                .setId(playlistName)
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
        if (playlist != null) {
            // Registered before startService, so it is in place when the manager handles EXPAND.
            Audio27282_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio27282_track_files);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio27282_track_titles);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio27282_track_descriptions);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio27282_track_types);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", playlistFileName);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If no playlist could be built, the list is redrawn with whatever playlist it already
            // has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Reads the stored repeat mode, which is OFF when unset; the stored text must be a RepeatMode
     * constant name. The fallbacks run only if repeatMode is still null, and with a default
     * supplied that happens when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (settings != null) {
            playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the list scroll as the first visible row plus the top pixel offset of that row, which
     * refreshListAdapter and restoreListScroll read back. Worked: row 5 first with 12 pixels
     * scrolled off gives listIndex 5 and listTop -12. An empty list stores a top of 0.
     */
    private void savePlaylistState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstChildView = getListView().getChildAt(0);
        int listTop = firstChildView == null ? 0 : firstChildView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    // playerState and currentTrack are written only when a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False while the service is unbound or no playlist is loaded.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** checks whether the device has a phone radio */
    private boolean canSetRingtone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as able; PHONE_TYPE_NONE counts as unable.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the text/plain share intent. The service's now-playing text comes first, unless it is
     * empty or the no_track placeholder, followed by the item's location when it is shown. Failing
     * that, the listening text of this screen's current item is used, and failing that, the app
     * name in the listening_to format.
     */
    private Intent buildShareIntent() {
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShown()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            message = getListeningText(item);
        }
        if (message.length() == 0) {
            message = getString(R.string.listening_to,
                    ActionBarHelper.getAppName(this, themeMode));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        return share;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending and
     * replayed by onCreateOptionsMenu. Once applied to a real item, the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending too, so a later onCreateOptionsMenu does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar on every call, since onStop nulls the field. The bar is enabled only
     * while the service holds this playlist. Then its max, its progress and both time labels come
     * from the service, and a value of -1 shows as 0:00. A new change listener is attached on each
     * call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, as after playTrack or onStop, makes the title refresh
                    // from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0" + ":" + "00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0" + ":" + "00");
                    }
                    if (audioService.isPlaying()) {
                        // Only a playing service gets the next tick; while paused the position
                        // stays where it is.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Posted by updateSeekBar one second after each refresh while playback runs.
     */
    Runnable seekUpdater = new ProgressUpdater4(this);

    /**
     * Saves this screen's playlist through the manager. The current playlist is set before
     * startService so the save request finds it, and the result comes back as PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.action.SAVE", null,
                this, Audio27282_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio27282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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

    /**
     * Handles the transport buttons and the two indicator boxes; any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts at its current
                    // index, or at 0 without a playlist, so it can take playback over from another
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise only the highlighted track in this screen's list moves and the list is
                // redrawn, and nothing plays.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    /**
     * Item ids are list positions and group ids are the actions, as onCreateContextMenu sets them,
     * and indexOffset turns the position into a playlist index. An item id of -1 or an unknown
     * group goes to super; handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            index += indexOffset;
            switch (item.getGroupId()) {
                case RINGTONE_ID:
                    if (ringtoneEnabled) {
                        setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case NOTIFICATION_ID:
                    if (notificationEnabled) {
                        setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case ALARM_ID:
                    if (alarmEnabled) {
                        setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case SHARE_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The share text is the listening text of the chosen row; the app name
                            // is used only if that text comes out empty.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = getListeningText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActionBarHelper.getAppName(this, themeMode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            // The fetch itself starts in onPrepareDialog of the loading dialog,
                            // which reads trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case PLAY_ID:
                    playTrack(index);
                    break;
                case STREAM_ID:
                    playTrack(index);
                    break;
                case QUEUE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are queued. The two queue actions
                        // differ only in the autoplay flag, which is true here and false for
                        // QUEUE_ONCE_ID. With the cache service bound it is called directly;
                        // otherwise a DOWNLOAD intent starts it.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && audioItem.getSource().isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case QUEUE_ONCE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && audioItem.getSource().isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case REMOVE_ID:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case PURGE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when the service is bound,
                            // otherwise through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case JUMP_TO_id:
                    if (audioService != null && playlist != null) {
                        // Acts only when the chosen row is the current track of the playlist the
                        // service holds.
                        boolean changePlayer = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (changePlayer) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case PAUSE_ID:
                    if (audioService != null && playlist != null) {
                        boolean changePlayer = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (changePlayer) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_ID:
                    if (audioService != null && playlist != null) {
                        boolean changePlayer = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        boolean listChanged;
                        // Rewinds. For the current track the service seeks to 0 and its saved
                        // cache position is reset; for another row only the saved position is
                        // reset, which needs the cache service. The list is redrawn when anything
                        // changed.
                        if (changePlayer) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged == true) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The control bar is inflated from a stub using the music_controls layout; if nothing is
        // inflated, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutId = R.layout.music_controls;
            stub.setLayoutResource(layoutId);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // keep the default color
                    }
                }
            }
        }
        // The transport buttons and the shuffle and repeat boxes all route to onClick; any missing
        // view is skipped.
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
        if (themeMode == -1) {
            themeMode = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeMode);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu that onCreateContextMenu builds.
        registerForContextMenu(listView);

        backgroundImageView = (ImageView) findViewById(R.id.background_image);
        if (backgroundImageView != null) {
            ImageLoader.loadImage(backgroundImageView, getResources(),
                    R.drawable.audio27282_background_image);
        }

        boolean fetchTrackInfo = false;

        // Restores the dialog and title state that onSaveInstanceState wrote. fetchTrackInfo is
        // true when a fetch was in progress or the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            fetchTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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

        needsPlaylistSync = false;

        // When the manager is idle, an expandable playlist is loaded from its file, and any other
        // playlist is built straight from the track arrays and shown. When the manager is busy,
        // the screen waits for its broadcast and only restores the flags and the spinner.
        if (!Audio27282_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio27282_track_types, R.array.Audio27282_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean getList = showingTrackInfo == false && fetchTrackInfo == false;
                // A saved file up to one day old is accepted, except during a track-info restore,
                // when 0 is passed instead.
                loadPlaylist(getList ? 86400000L : 0);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setId(playlistName)
                        .setTracks(this,
                                R.array.Audio27282_track_files,
                                R.array.Audio27282_track_titles,
                                R.array.Audio27282_track_descriptions,
                                R.array.Audio27282_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
                        .build();
                refreshListAdapter(listView);
            }
        } else {
            // A fresh start computes the flags; a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio27282_track_types,
                        R.array.Audio27282_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio27282_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);

        ActivityHelper.setup(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Each entry uses the list position as item id and the action as group id, and
     * onContextItemSelected relies on both. Nothing is added for an invalid index. The ringtone
     * entry needs canSetRingtone to be true as well as its flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Worked: with indexOffset 0, a long press on row 2 builds a menu for track 2, and every
        // entry stores 2 as its item id.
        int index = info.position + indexOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Only a row with an item gets its title as the header and the track-info entry.
                menu.add(TRACK_INFO_ID, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(RINGTONE_ID, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_ID, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_ID, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ID, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * onCreateDialog runs once per id for managed dialogs; the filling for each show happens in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
                        .setOnCancelListener(new DialogCancelListener(this))
                        .create();
            }
            break;
            case LOADING_TRACK_INFO_DIALOG: {
                // Indeterminate progress dialog shown while the fetch started in onPrepareDialog
                // runs.
                dialog = new ProgressDialog(this);
                if (dialog != null) {
                    ProgressDialog trackInfoDialog = (ProgressDialog) dialog;
                    trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                    trackInfoDialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new CancelTaskListener3(this));
                }
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets the intent built now, so its text reflects playback at the time the
     * menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // earlier is applied to it now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinking, cancels any running track-info task, and drops the references to the
     * service and the background image.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // The blinking time label stops with the screen.
        if (progressTimer != null) {
            progressTimer.stopBlinking();
        }
        AudioService playbackService = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImageView != null) {
            backgroundImageView.setImageDrawable(null);
            backgroundImageView.setBackgroundDrawable(null);
            backgroundImageView = null;
        }
    }

    /**
     * Tapping a row plays its track; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackIndex = position + indexOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Any item that leaves result false is then offered to ActionBarHelper.handleMenuItem and,
     * after that, to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            }
            break;
            case R.id.refresh: {
                // The scroll is saved first, so the list returns to the same row once the expanded
                // playlist is shown.
                savePlaylistState();
                expandPlaylist();
                result = true;
            }
            break;
            case R.id.share: {
                Intent intent = buildShareIntent();
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off: {
                // The repeat items act only when a playlist exists; otherwise they are offered to
                // the helpers below.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            default: {
            }
        }
        if (result == false) {
            result = ActionBarHelper.handleMenuItem(this, item)
                    || super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll and playback state whenever the screen leaves the foreground, and clears
     * retainingConfiguration.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        savePlaylistState();
        retainingConfiguration = false;
    }

    /**
     * For the info dialog, each field's heading, divider and text show only when its value is
     * non-empty, and the title falls back to track_has_no_title. For the loading dialog, a fetch
     * is started for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hr = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                hr = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                hr = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                hr = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToRunnable2(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == LOADING_TRACK_INFO_DIALOG) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get a remote info task on their location. Other items read
                // metadata, from the assets when isAsset is true and from the location otherwise.
                // The task is kept in trackInfoTask so that onDestroy can cancel it.
                if (item.getSource().isLiveStream()) {
                    trackInfoItem = item;
                    RemoteInfoListener listener = new RemoteInfoListener(this, item);
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    String[] params = new String[]{item.getUri()};
                    remoteInfoTask.execute(params);
                } else {
                    trackInfoItem = item;
                    TrackInfoListener2 listener = new TrackInfoListener2(this, item);
					if (item.isAsset()) {
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                        trackInfoTask = metadataLoadTask;
                        try {
                            String filename = item.getUri();
                            // Worked: folder f and uri a.mp3 open f/a.mp3; a null or empty folder
                            // opens a.mp3.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String toOpen = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename : filename;
                            AssetFileDescriptor assetFd = getAssets().openFd(toOpen);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[]{assetFd};
                            metadataLoadTask.execute(params);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts the
                            // fallback display for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable4(this, item));
                            }
                        }
                    } else {
                        MetadataLoader metadataLoader = new MetadataLoader(listener);
                        trackInfoTask = metadataLoader;
                        String[] params = new String[]{item.getUri()};
                        metadataLoader.execute(params);
                    }
                }
            } else {
                // With no item to fetch, the error runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable5(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                PlaylistMode playlistMode = getPlaylistMode();
                int shuffleSubItemId = playlistMode == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleMenu.findItem(shuffleSubItemId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatSubItemId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatSubItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatSubItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatSubItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubItem = repeatMenu.findItem(repeatSubItemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to an expandable playlist, the manager's last status picks the action: EXPANDED
     * expands again, SAVED loads a file up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio27282_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The list state is only stored here; onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate and onRestoreInstanceState. The dialog's scroll
     * offset is saved only while the info dialog shows and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless it is bound or a bind was already requested, and binds the
     * cache service if it is not bound. It then registers any missing receivers and refreshes the
     * seek bar for the service's current state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeMode);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && bindRequested == false) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "fr.NortaLia.Quran.Audio.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio27282$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio27282$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("fr.NortaLia.Quran.Audio.Audio27282.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio27282$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio27282_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Both flags are reset after unbinding, so the next onStart binds again.
            unbindService(playerConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner and clears progressPending with it.
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
