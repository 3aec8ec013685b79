/*
 * Shows one bundled audio collection as a playlist screen. It builds or loads a Playlist, lists
 * it, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. Loading, expanding and saving the playlist go to Audio28171_PlaylistManager
 * by intent, and the manager answers with broadcasts to PlaylistManagerReceiver. That receiver
 * swaps in the new playlist and resyncs it with the service. Player state, position and title
 * changes arrive as broadcasts to AudioServiceReceiver, which updates the seek bar, time labels,
 * title and play/pause buttons. Services are bound and receivers registered in onStart, then
 * released in onStop, and shuffle and repeat modes live in shared preferences, which
 * getShuffleMode and getRepeatMode treat as the source of truth.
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

/**
 * The activity is the click listener for the transport buttons and mode boxes. Its package-private
 * fields are read and written directly by the static helpers below, the nested receivers and the
 * connection and callback objects it creates, so renaming or retyping a field affects all of them.
 */
public class Audio28171 extends SherlockListActivity implements View.OnClickListener {

    /**
     * The same stored file name goes into the LOAD, SAVE and EXPAND requests, so all three
     * playlist manager operations work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio28171_playlist.json";

    /**
     * Used as the playlist id when building, and as the asset folder for metadata lookups when no
     * playlist is loaded yet.
     */
    private static final String PLAYLIST_ROOT = "Audio28171/playlist_247539_62321_28171";

    /**
     * Static, so it is shared by every instance of the screen. It is only read here, through
     * isContinuousPlay and getContinuousPlay.
     */
    private static boolean continuousPlay = true;

    /**
     * -1 means not yet resolved. onCreate fetches the id once from ActionBarHelper, and it is then
     * used for theming and for the app name in fallback share text.
     */
    int themeId = -1;

    /**
     * Asked in onCreate whether the action bar home button should act as up, given the "classic"
     * argument.
     */
    private static HomeAsUpHelper themeProvider = new HomeAsUpHelper();

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    TextView timeCurrentText;

    private TextView timeTotalText;

    private TextView trackTitleText;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, and the Stopped handling compares it with the no_track string to decide whether
     * to blank the title.
     */
    String statusText;

    /**
     * The screen's own playlist. It stays null until it is built in onCreate or delivered by the
     * playlist manager broadcast, and PlaylistManagerReceiver replaces it on each load or expand.
     */
    Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Guards against binding the cache service twice in onStart and tells onStop whether an unbind
     * is due.
     */
    boolean cacheServiceBound;
    SeekBar seekBar;

    private Toast toast = null;

    /**
     * The metadata lookup started for progress dialog 3 in onPrepareDialog. It is cancelled and
     * cleared in onDestroy, and cleared when opening an asset fails.
     */
    TrackInfoTask trackInfoTask;

    /**
     * At most one cache refresh runs at a time: onBindFinished cancels the previous task before
     * starting a new one, and onStop cancels it and drops it.
     */
    private PlaylistLoadTask cacheRefreshTask;

    PlaylistLoadTask pendingRequest;

    /**
     * Null until a connection delivers the service, and cleared in onDestroy. Most uses null-check
     * it or go through isPlayingPlaylist, which is false while it is null.
     */
    AudioService audioService;

    AudioCacheService audioCacheService;

    /**
     * serviceBound and bindRequested together stop onStart and playTrack from issuing a second
     * bindService while one is pending or active. onStop resets both after unbinding.
     */
    boolean serviceBound = false;

    private boolean bindRequested = false;
    /**
     * Drives the blinking of the current-time label while paused. It is started on Paused
     * broadcasts, by showPausedState and after a load of a paused list, and stopped on Playing,
     * Preparing and Stopped and in onDestroy.
     */
    ProgressTicker progressTimer = new ProgressTicker(new ProgressTimerCallback(this));
    /**
     * Posted on the seek bar 1000 ms after each updateSeekBar call made while the service is
     * playing.
     */
    Runnable seekBarUpdater = new SeekBarUpdater(this);
    /**
     * The four flags below gate the ringtone, notification, alarm and share context-menu entries
     * and their handling. This class only reads them, so all four entries are offered; the
     * ringtone entry also needs hasPhoneService.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action provider is set up or the share item
     * is removed.
     */
    private boolean shareMenuEnabled = true;

    boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. onPrepareDialog posts ErrorRunnable and
     * NoItemRunnable to it, so they run after onPrepareDialog has returned rather than inside it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * List view state captured in onSaveInstanceState and picked up by onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;

    /**
     * The refresh action item, present only when needRefreshAction held at menu creation. While a
     * playlist expand is running, the progress spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the playlist comes from the playlist manager. It decides whether the refresh item
     * stays in the options menu and survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours
     * it once refreshMenuItem is known.
     */
    private boolean progressWhenActionReady;

    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Set when Playlist.isExpandable reports that the track resources must go through the playlist
     * manager. onStop saves and onRestart reloads or re-expands only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * A one-shot request consumed by refreshList, which may auto-start track 0 and then clears it.
     * onCreate starts it as false.
     */
    boolean initialSyncPending;

    /**
     * Added to list positions to turn them into playlist indexes in clicks and context menus. This
     * class never assigns it, so it keeps its default of 0.
     */
    private int playlistOffset;

    /**
     * Both connection objects keep a reference to this activity. The same instances must be passed
     * to bindService and unbindService.
     */
    private ServiceConnection playerConnection = new Audio28171ServiceConnection(this);

    private ServiceConnection cacheServiceConnection = new Audio28171CacheServiceConnection(this);

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True while track info dialog 2 has data to show. It survives recreation and, like a pending
     * lookup, makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The item whose information is being fetched for progress dialog 3. It is parcelled as
     * GettingTrackInfo and cleared on asset failure and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill rows and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo strings are shown in dialog 2 and saved and restored through the instance
     * bundle. A null or empty value hides its heading, divider line and text row; an empty title
     * shows track_has_no_title instead.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of dialog 2's scroll view, captured only while the dialog is showing.
     */
    int trackInfoScrollY;

    /**
     * Starts the playlist manager's LOAD for the stored file. maxAgeMillisecs is one day from
     * onCreate and onRestart, or 0 when onCreate is restoring track info. The answer arrives as
     * PLAYLIST_LOADED, which swaps in the list, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent(
                "fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.LOAD",
                null, Audio28171.this, Audio28171_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, year)", skipping the empty parts. For example, title
     * "A", album "B" and year "C" give "A (B, C)". A shareable path is appended after a
     * space. Without a title only the path is used. A null item yields the listening_to text with
     * an empty argument.
     */
    private String getNowPlayingText(final AudioItem item) {
        // Starting from "" means a null item still produces the listening_to text, with an empty
        // argument.
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getYear();
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Only non-empty parts are joined. For example, title "T" with no album, artist
                // "X" and year "Y" goes through the else branch and gives "T (X, Y)".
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
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // The path is appended only when the item reports it may be shown, whereas an
                // untitled item below always falls back to its path.
                if (item.isUriShown()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                // No title: the path alone is used, and an empty or null path leaves the argument
                // empty.
                final String file = item.getUri();
                if (file != null && file.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to the label used in the failure toasts. Any value other than
     * the three constants throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(final int type) {
        String text = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having a phone, so the ringtone option stays available.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) Audio28171.this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs these checks in order: external storage mounted, playlist present, index valid with an
     * item, item not a live stream, and a phone for the ringtone type. Each failure shows its own
     * long toast. On success, SetRingtoneService is started with the item, the playlist folder and
     * the type, and its outcome comes back as a RINGTONE_SET or ERROR broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(final int index, final int type) {
        final String status = Environment.getExternalStorageState();
        final boolean storageAvailable = Environment.MEDIA_MOUNTED
                .equals(status);
        if (storageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the
                // could-not-get-selected-item toast instead of an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds may be set without telephony; only the
                        // ringtone type is refused there.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(
                                    "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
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
     * On the first call it creates the adapter for the current playlist; later calls hand the new
     * playlist to the existing adapter. Either way it then restores the saved scroll position. A
     * null list view makes the call do nothing, including leaving initialSyncPending untouched.
     */
    private void refreshList(final ListView l) {
        PlaylistAdapter adapter;
        if (l != null) {
            if (getListAdapter() == null) {
                adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio28171);
                setListAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Activity-private preferences, using the same listIndex and listTop keys that
            // saveListState writes.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                final int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Runs at most once each time initialSyncPending is set. Track 0 is started only if
            // the service asks for auto-play or is stopped with a different list; a service already playing this
            // list is left alone.
            if (initialSyncPending && playlist != null && audioService != null) {
                final boolean sameList = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.shouldAutoPlay() || (audioService.isStopped() && !sameList)) {
                    playTrack(0);
                }
                initialSyncPending = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other mode show "off". Nothing happens
     * if the indicator view is absent from the layout.
     */
    private void updateShuffleIndicator(final PlaylistMode sequential) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (sequential) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and then to the service's playlist, which may be a
     * different object. In SHUFFLE mode the screen's list is always reshuffled. The service's list
     * is reshuffled only when hasSameOrder reports that its order differs from the screen's list,
     * or when the screen has no playlist. The mode name is then stored under PLAYLIST_MODE. Menu
     * paths pass a null message, so no toast is shown.
     */
    private void setShuffleMode(final PlaylistMode sequential, final String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(sequential);
            if (sequential == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(sequential);
            if (sequential == PlaylistMode.SHUFFLE) {
                boolean setShuffle = (playlist != null ? !audioServicePlaylist
                        .hasSameOrder(playlist) : true);
                if (setShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(sequential);
        // The preferences file read back by getShuffleMode and getRepeatMode. commit writes
        // synchronously, so a following read sees the new mode.
        final SharedPreferences prefs = getSharedPreferences(
                "fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        sequential.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Maps each repeat mode to its icon; an unknown mode falls back to the "off" icon.
     */
    private void updateRepeatIndicator(final RepeatMode off) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (off) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the screen's playlist, so both agree even
     * when they hold different Playlist objects. The mode name is stored under REPEAT_MODE, and a
     * toast is shown only for a non-empty message.
     */
    private void setRepeatMode(final RepeatMode off, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(off);
        }
        if (playlist != null) {
            playlist.setRepeatMode(off);
        }
        updateRepeatIndicator(off);
        final SharedPreferences prefs = getSharedPreferences(
                "fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", off.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * One Toast is created lazily and reused, and each call replaces its text before showing it.
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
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
     * Exactly one of play and pause is made visible. Pause shows only when enable is true and the
     * service is playing this screen's playlist; any other case shows play. Both buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean enable) {
        final boolean playingList = enable && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Checks whether the given URI has already been downloaded to the cache.
     */
    final boolean isCached(final String uri) {
        // False while the cache service is not connected or the URI is null or empty; otherwise
        // the answer depends on whether the cache service's path for it exists as a file.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /** The screen's option flag, handed to the playback service on connect. */
    static boolean isContinuousPlay() {
        return continuousPlay;
    }

    /**
     * Returns the same static flag as isContinuousPlay.
     */
    static boolean getContinuousPlay() {
        return continuousPlay;
    }

    /** On connect to a paused service, the time label blinks as it does after a pause. */
    static void showPausedState(final Audio28171 activity) {
        if (activity.progressTimer != null && activity.timeCurrentText != null) {
            activity.progressTimer.startBlinking();
            activity.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds or updates the list adapter and scroll position through refreshList, which also
     * consumes initialSyncPending if it is set.
     */
    static void restoreSelection(final Audio28171 activity) {
        activity.refreshList(activity.getListView());
    }

    /** Puts the list back at the first row and offset that saveListState stored. */
    static void restoreScroll(final Audio28171 activity) {
        final SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
        activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    static void onBindFinished(final Audio28171 activity) {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        // audioService is used without a null check here, so callers must invoke this only once a
        // service is connected.
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        if (activity.cacheRefreshTask != null) {
            activity.cacheRefreshTask.cancel(true);
        }
        final Audio28171CacheRefreshTask task = new Audio28171CacheRefreshTask();
        task.owner = activity;
        task.execute();
        activity.cacheRefreshTask = task;
    }

    /**
     * With the cache service gone, isCached returns false. Download and delete context actions
     * fall back to intents, while cancel and position reset are skipped.
     */
    static void onCacheDisconnected(final Audio28171 activity) {
        activity.audioCacheService = null;
    }

    /**
     * statusText is updated even when the title view is missing, so the text can be saved and
     * reapplied later.
     */
    final void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Marks the index as current, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. If the service is not bound yet, it binds with the same intent; otherwise it
     * refreshes the seek bar at once. Nothing is sent while audioService is null, though the
     * playlist's current index has already moved.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                // The auto-play request is cleared for a track chosen explicitly by the user.
                audioService.setAutoResume(false);
                final Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio28171.this, audioService.getClass());
                intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar call pull the title
                // from the service's now-playing text.
                trackTitleText = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * service's current track and state where the lists match.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Called with the screen's playlist already replaced, so "playlist" and newPlaylist are
        // usually the same object here. If the service holds a different list than the new one,
        // the method returns early and the service keeps its list. Otherwise a current index is
        // chosen and the service's player state is copied before the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different list is left untouched and is not given
                        // the new playlist.
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item. Example: service index 5, whose item is no longer the current item,
                    // and the current item now at position 7 of the new list. The index becomes 7
                    // through indexOf, or through indexOfUri if the item objects do not match.
                    int newPlaylistIndex = audioPlaylist.getCurrentIndex();
                    if (newPlaylistIndex == -1
                            || !AudioItem.isSameItem(audioPlaylist.getItem(newPlaylistIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }
                    // An index that is still -1, or out of range, is not applied, and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached also when the service had no playlist at all, so a first loaded list is
            // always handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Builds a playlist shell without tracks from the id, the stored modes and the owner class
     * name. It parks the shell in the manager's static slot and starts EXPAND with the track
     * resource array ids, asking the manager to save afterwards. The spinner then runs until
     * PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING status, hides it. If build
     * returns null, a toast is shown and the list is refreshed with the current playlist.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent(
                "fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio28171_PlaylistManager.class);
        final PlaylistBuilder builder = new PlaylistBuilder(this);
        final Playlist pl = builder.setId(
                Audio28171.PLAYLIST_ROOT)
                .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName())
                .build();
        if (pl != null) {
            Audio28171_PlaylistManager.setPlaylist(pl);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio28171_track_files);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio28171_track_titles);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio28171_track_descriptions);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio28171_track_types);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra(
                    "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The stored value wins. Because getString is given SEQUENTIAL as its default, the fallbacks
     * to the playlist, then the service, then SEQUENTIAL run only if getSharedPreferences returns
     * null. valueOf throws IllegalArgumentException if the stored name is not a PlaylistMode
     * constant.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences(
                "fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlaylistMode.valueOf(prefs
                    .getString("PLAYLIST_MODE",
                            PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistMode();
                } else {
                    shuffleMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Works like getShuffleMode, with OFF as the default and REPEAT_MODE as the key; an unknown
     * stored name makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences(
                "fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first visible row and its pixel offset (0 when the list has no child views), for
     * refreshList and restoreScroll to reapply. With a playlist, it also stores the player state
     * name and current index. It runs in onPause and before a manual refresh.
     */
    private void saveListState() {
        final int firstVisiblePosition = getListView().getFirstVisiblePosition();
        final View firstChild = getListView().getChildAt(0);
        final int top = firstChild == null ? 0 : firstChild.getTop();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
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
     * The total-time view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(final String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Clearing the flag keeps a later onCreateOptionsMenu from restarting the spinner.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenActionReady = false;
    }

    /**
     * Package-private so the receivers and the seek helpers can write the current time; the view
     * is looked up lazily.
     */
    void setCurrentTimeText(final String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * The seek bar is looked up on every call. It is enabled only while the service plays this
     * screen's playlist. With a track loaded, max and progress come from the service's duration
     * and position, and -1 from either shows "0:00". While playing, seekBarUpdater is scheduled
     * 1000 ms ahead. A new SeekListener is attached on each call, and the play/pause buttons are
     * resynced.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title view cleared by playTrack or onStop is refilled from the service
                    // here.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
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
                seekBar.setOnSeekBarChangeListener(new SeekListener(
                        this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False whenever either side is missing; otherwise Playlist.isSamePlaylist decides.
     */
    final boolean isPlayingPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            same = playlist
                    .isSamePlaylist(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * Create a "share" intent, which will include some text
     *
     * @return Share intent
     */
    private Intent createShareIntent() {
        // Prefers the service's now-playing text unless it equals the no_track string, and appends
        // the item's path when it may be shown. Without a service track, it uses the screen's
        // current item through getNowPlayingText. If the text is still empty, it shares the
        // listening_to text with the app name.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            final String now = audioService.getNowPlayingText();
            if (now != null && now.length() > 0
                    && !now.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, now);
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShown()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenActionReady
     * and applied when the options menu is created.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    /**
     * The playlist goes to the manager through its static slot rather than inside the intent, so
     * setPlaylist must come before startService.
     */
    final void savePlaylist() {
        final Intent intent = new Intent(
                "fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.SAVE",
                null, this, Audio28171_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio28171_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker is told before the default back handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles taps on all six controls wired in onCreate. Play hands the playlist to the service
     * and plays its current index. Pause and stop send the matching service actions. Previous and
     * next go to the service only while it plays this playlist; otherwise they move only the
     * screen's current index and repaint the rows. The shuffle box toggles the mode, and the
     * repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio28171.this, audioService.getClass());
                    // With no playlist the play request asks for track 0; with one, its current
                    // index is sent as is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio28171.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio28171.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist being true also guarantees audioService is non-null for the
                // calls below.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio28171.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio28171.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                final RepeatMode mode = getRepeatMode();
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
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row's list position. Groups 1-3 set a
     * ringtone, notification or alarm sound; 4 shares; 6 opens the track info progress dialog.
     * Groups 11 and 12 download with or without autoplay, 13 cancels a download, 14 and 15 play,
     * 16 pauses, 17 stops, 18 rewinds to 0 and 19 deletes the cached file. onCreateContextMenu
     * here adds only groups 1, 2, 3, 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean processed = false;
        final int itemId = item.getItemId();
        int groupId;
        // An item id of -1 carries no row, so it goes straight to the default handling.
        if (itemId != -1) {
            // menu item ids carry the list position of the selected row
            final int index = playlistOffset + itemId;
            processed = true;
            groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // Shares one row's text built by getNowPlayingText. The send intent is
                            // started only when both the playlist and the item exist; otherwise
                            // the matching toast is shown.
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActionBarHelper
                                                    .getAppName(Audio28171.this,
                                                            themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        Audio28171.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio28171.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            // The item is stored first because onPrepareDialog for dialog 3 reads
                            // pendingTrackInfoItem to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent carrying
                        // FROM_URI and AUTOPLAY (true for group 11, false for 12) starts the
                        // service.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(),
                                            false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio28171.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "fr.NortaLia.Quran.Audio.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra(
                                            "fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(),
                                            false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio28171.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "fr.NortaLia.Quran.Audio.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra(
                                            "fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback, so it
                    // does nothing while the service is disconnected.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem
                                    .getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // Pause and stop (group 17 below) act only when the row is the current track
                    // of the playlist the service is playing, and they clear auto-resume before
                    // sending the action.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        isCurrentTrack = playlist.isSamePlaylist(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            final Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    Audio28171.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        isCurrentTrack = playlist.isSamePlaylist(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            final Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    Audio28171.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // For the current track, the service seeks to 0 and the cached position is
                    // reset if the cache is bound. For any other row, only the cached position is
                    // reset, which needs the cache service. The rows are repainted only if
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isSameTrack = false;
                        isSameTrack = playlist.isSamePlaylist(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isSameTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getItemUri(index),
                                        0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getItemUri(index),
                                        0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file directly when the cache service is bound, or
                    // through a DELETE intent with FROM_URI otherwise.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .deleteCachedFile(audioItem.getUri());
                            } else {
                                final Intent intent = new Intent(
                                        "fr.NortaLia.Quran.Audio.AudioCache.action.DELETE",
                                        null,
                                        Audio28171.this
                                                .getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "fr.NortaLia.Quran.Audio.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the layout, the controls, the theme and the background, then restores saved dialog
     * and menu state. The playlist comes from one of three sources. If the manager is idle and the
     * tracks are expandable, it is loaded asynchronously. If the manager is idle and they are not,
     * it is built directly from resources. If the manager is already busy, nothing is started, and
     * the spinner is shown when it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean pendingTrackInfo = false;
        setContentView(R.layout.audio_list);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                final TextView trackTitle = (TextView) inflated
                        .findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A colour string that cannot be parsed throws IllegalArgumentException,
                        // which is caught so the default title colour stays.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        final View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setup(ab, false,
                    themeProvider.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, ab, themeId);
        }
        final ListView l = getListView();
        registerForContextMenu(l);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader
                    .loadImage(backgroundImage, getResources(),
                            R.drawable.audio28171_background_image);
        }
        // The keys match those written in onSaveInstanceState. StatusText is reapplied to the
        // title at once, and a parcelled GettingTrackInfo item marks a lookup that was in
        // progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingTrackInfoItem != null;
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
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        initialSyncPending = false;
        if (!Audio28171_PlaylistManager.isLoading(Audio28171.this)) {
            playlistExpandable = Playlist.isExpandable(Audio28171.this,
                    R.array.Audio28171_track_types,
                    R.array.Audio28171_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, 86,400,000 ms. It drops to 0 when a track info dialog is being restored
                // or was pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || pendingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                final PlaylistBuilder builder = new PlaylistBuilder(this);
                playlist = builder.setId(PLAYLIST_ROOT)
                        .setTracks(Audio28171.this,
                                R.array.Audio28171_track_files,
                                R.array.Audio28171_track_titles,
                                R.array.Audio28171_track_descriptions,
                                R.array.Audio28171_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName()).build();
                // A directly built list needs no manager round trip, so the adapter is filled at
                // once.
                refreshList(l);
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction already came from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio28171.this,
                        R.array.Audio28171_track_types,
                        R.array.Audio28171_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio28171_PlaylistManager.isExpanding(Audio28171.this)) {
                showProgressIndicator();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        ActivityHelper.setup(Audio28171.this);
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The raw list position is used as the item id, and onContextItemSelected adds playlistOffset
     * back. Menu header and entries appear only for a valid index; the ringtone entry also needs
     * hasPhoneService, and the track info entry needs a non-null item. With no playlist or an
     * invalid position, the menu stays empty.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position
                + playlistOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, ((AdapterView.AdapterContextMenuInfo) menuInfo).position,
                            0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, ((AdapterView.AdapterContextMenuInfo) menuInfo).position,
                            0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, ((AdapterView.AdapterContextMenuInfo) menuInfo).position,
                            0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, ((AdapterView.AdapterContextMenuInfo) menuInfo).position,
                            0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, ((AdapterView.AdapterContextMenuInfo) menuInfo).position,
                            0, R.string.audio_context_menu_share);
                }
            }
        }


    }

    /**
     * Dialog ids: 0 is the about dialog, 3 the indeterminate "getting track info" progress, and 2
     * the track info sheet. Other ids go to the default handling.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(Audio28171.this);
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new ProgressCancelListener2(
                                Audio28171.this));
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this view each time dialog 2 is
                // shown.
                trackInfoView = inflater
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new InfoOkListener(Audio28171.this))
                        .setOnCancelListener(
                                new InfoCancelListener(Audio28171.this))
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built from the current state when the menu is created,
     * with its history kept in share_history.xml. The refresh item is kept and remembered only
     * when needRefreshAction holds, and a deferred spinner request is applied then. Otherwise the
     * item is removed and refreshMenuItem becomes null.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem mi = null;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                ShareActionProvider sap = (ShareActionProvider) mi
                        .getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    sap.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Any blinking is stopped, the pending metadata lookup is cancelled and the service
        // reference is dropped. The background drawables are also cleared.
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // The blinking time label stops with the screen.
        if (progressTimer != null) {
            progressTimer.stopBlinking();
        }
        final AudioService service = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Converts the row position into a playlist index and plays it; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v,
                                   final int position, final long id) {
        final int index = position + playlistOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles stop, refresh, share, shuffle, repeat and go-to-current-track items. Refresh saves
     * the list position and then expands the playlist again. Shuffle items change the mode but
     * leave processed false, so the item still goes on to ActionBarHelper and the default
     * handling. Repeat items act only when a playlist exists. Go-to-current-track always shows the
     * no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio28171.this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        } else if (itemId == R.id.refresh) {
            saveListState();
            expandPlaylist();
            processed = true;
        } else if (itemId == R.id.share) {
            final Intent intent = createShareIntent();
            startActivity(intent);
            processed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            processed = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(PlaylistMode.SEQUENTIAL,
                    null);
            processed = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK,
                        null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS,
                        null);
                processed = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            if (playlist != null) {
                final AudioService service = audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            processed = true;
        }
        // Items not handled above go first to ActionBarHelper, and only if it declines to the
        // default handling.
        if (!processed) {
            if (!ActionBarHelper.handleMenuItem(this, item)) {
                processed = super.onOptionsItemSelected(item);
            } else {
                processed = true;
            }
        }
        return processed;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving here means the list position survives even when the activity is then destroyed
        // without onSaveInstanceState.
        saveListState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills the title, then shows or hides the artist, album, year, shoutcast and
     * description rows: heading, line and text are all visible when the value is non-empty, and
     * all gone otherwise. For dialog 3 it starts the metadata lookup for pendingTrackInfoItem, or
     * posts NoItemRunnable when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text = null;
        View header = null;
        View line = null;
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll view is posted a ScrollRunnable2 so it runs after layout
                            // has given the description its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollRunnable2(
                                        Audio28171.this, scrollView));
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Three lookups are possible: a live stream is queried by its URI through
                // RemoteInfoTask, an asset is read from an AssetFileDescriptor through
                // MetadataLoadTask, and any other item goes to MetadataLoader by URI.
                if (item.getSource().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    StreamMetadataLoadCallback streamMetadataLoadCallback = new StreamMetadataLoadCallback(
                            Audio28171.this, item);
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
                            streamMetadataLoadCallback);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.getUri()});
                } else {
                    pendingTrackInfoItem = item;
                    ItemCallback itemCallback = new ItemCallback(Audio28171.this,
                            item);
                    if (item.isAsset()) {
                        final MetadataLoadTask metadataLoadTask = new MetadataLoadTask(itemCallback);
                        trackInfoTask = metadataLoadTask;
                        try {
                            String fileName = item.getUri();
                            // The asset path is the folder joined to the item's path, with the
                            // folder taken from the playlist or PLAYLIST_ROOT. Example: folder "f"
                            // and path "a.mp3" give "f/a.mp3"; a null or empty folder leaves the
                            // bare path.
                            final String folder = playlist != null ? playlist.getFolder()
                                    : PLAYLIST_ROOT;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(
                                    fileName);
                            metadataLoadTask
                                    .execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException e) {
                            // When the asset cannot be opened, no lookup is left running: the task
                            // and pending item are cleared, and ErrorRunnable is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ErrorRunnable(
                                        Audio28171.this, item));
                            }
                        }
                    } else {
                        final MetadataLoader metadataLoader = new MetadataLoader(itemCallback);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new NoItemRunnable(Audio28171.this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, the shuffle and repeat sub-items matching the stored modes are
     * checked. Any repeat mode other than the three known ones marks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                final PlaylistMode shuffleMode = getShuffleMode();
                MenuItem mi = null;
                mi = shuffleSubmenu.findItem(shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int itemId = -1;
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
                MenuItem mi = null;
                mi = repeatSubmenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist is refreshed. Status EXPANDED triggers a new expand,
        // SAVED a load with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            final PlaylistStatus status = Audio28171_PlaylistManager.readStatus(Audio28171.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The state picked up here is applied once in onResume.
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

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. GettingTrackInfo is written only while a lookup is
     * pending, and the scroll offset only while dialog 2 is showing with its view inflated.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Registers the player service binding (unless one is bound or requested) and the cache
     * service binding, plus the three broadcast receivers, each only when not already registered.
     * The player bind uses a START intent with player type 0. updateSeekBar runs last; if no
     * service is connected yet, it leaves the bar disabled until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final IntentFilter filter;
        ActivityTracker.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null,
                    Audio28171.this, AudioService.class);
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(Audio28171.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio28171.AudioServiceReceiver(Audio28171.this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio28171.SetRingtoneReceiver(Audio28171.this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio28171.PlaylistManagerReceiver(
                    Audio28171.this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved on every stop unless the manager is already saving.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio28171_PlaylistManager.isSaving(Audio28171.this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Resetting bindRequested with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Dropping the cached views forces fresh lookups after the next start; for the title this
        // also makes updateSeekBar reload it from the service.
        trackTitleText = null;
        seekBar = null;
        hideProgressIndicator();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService service = audioService;
    }

    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts,
     * registered in onStart and unregistered in onStop, and applies them to the activity it holds.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio28171 activity;

        public PlaylistManagerReceiver(final Audio28171 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching the screen's old list, and then the loaded list
                // is handed over again below.
                boolean samePlaylist = false;
                if (activity.audioService != null
                        && (activity.audioService.getPlaylist() == null || activity.audioService
                        .getPlaylist().isSamePlaylist(activity.playlist))) {
                    samePlaylist = true;
                }
                final RepeatMode repeatMode = activity.getRepeatMode();
                final PlaylistMode shuffleMode = activity.getShuffleMode();
                final Playlist newPlaylist = Audio28171_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    // The stored modes override those saved in the loaded playlist.
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(shuffleMode);
                    activity.syncWithServicePlaylist(activity.playlist);
                    activity.refreshList(activity.getListView());
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // The freshly loaded list is saved back through the manager.
                    activity.savePlaylist();
                    if (samePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                    activity.updateSeekBar();
                    // If the service is paused on this list, the time label starts blinking, as it
                    // does after a Paused broadcast.
                    if (activity.audioService != null && activity.isPlayingPlaylist()
                            && activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.progressTimer != null) {
                            activity.progressTimer.startBlinking();
                        }
                    }
                }
            } else {
                if ("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // No stored playlist could be loaded, so it is rebuilt from the track
                    // resources.
                    activity.expandPlaylist();
                } else {
                    if ("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean samePlaylist = false;
                        if (activity.audioService != null
                                && (activity.audioService.getPlaylist() == null || activity.audioService
                                .getPlaylist().isSamePlaylist(activity.playlist))) {
                            samePlaylist = true;
                        }
                        final RepeatMode repeatMode = activity.getRepeatMode();
                        final PlaylistMode shuffleMode = activity.getShuffleMode();
                        final Playlist newPlaylist = Audio28171_PlaylistManager.getPlaylist();
                        if (newPlaylist != null) {
                            activity.playlist = newPlaylist;
                            activity.playlist.setRepeatMode(repeatMode);
                            activity.playlist.setPlaylistMode(shuffleMode);
                            activity.syncWithServicePlaylist(activity.playlist);
                            activity.refreshList(activity.getListView());
                            activity.updateShuffleIndicator(activity.getShuffleMode());
                            activity.updateRepeatIndicator(activity.getRepeatMode());
                            if (samePlaylist) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.refresh();
                            }
                        }
                        // The spinner is hidden even when the manager delivered no playlist.
                        activity.hideProgressIndicator();
                    } else {
                        // Only ERROR broadcasts reach the status check; SAVED and unknown actions
                        // are ignored here. Of the error statuses, only ERROR_EXPANDING hides the
                        // spinner.
                        if (!"fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)
                                && "fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.ERROR"
                                .equals(action)) {
                            final String status = intent
                                    .getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS");
                            if (status != null) {
                                // valueOf throws IllegalArgumentException if the status is not a
                                // PlaylistStatus constant.
                                final PlaylistStatus playlistStatus = PlaylistStatus
                                        .valueOf(status);
                                switch (playlistStatus) {
                                    case ERROR_EXPANDING:
                                        activity.hideProgressIndicator();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts.
     * All of them are ignored unless the service is playing this screen's playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio28171 activity;

        public AudioServiceReceiver(final Audio28171 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (activity.isPlayingPlaylist()) {
                if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
                    final String playerState = intent
                            .getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
                    intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant, or valueOf throws. After
                    // any state change the rows are repainted so they can reflect the new state.
                    switch (PlayerState.valueOf(playerState)) {
                        case Playing:
                            // Playing reruns updateSeekBar, which also reschedules the one-second
                            // updater, shows pause and stops the blinking.
                            activity.updateSeekBar();
                            activity.updatePlayPauseButtons(true);
                            if (activity.progressTimer != null && activity.timeCurrentText != null) {
                                activity.progressTimer.stopBlinking();
                                activity.timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            if (activity.progressTimer != null) {
                                activity.progressTimer.startBlinking();
                            }
                            break;
                        // Preparing shows the service's title and the pause button, and resets
                        // progress to 0 and the label to "0:00" before the new track reports its
                        // position.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            if (activity.progressTimer != null && activity.timeCurrentText != null) {
                                activity.progressTimer.stopBlinking();
                                activity.timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar reference is dropped in onStop, so it may need looking
                            // up again here.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTimeText("0:00");
                            activity.updatePlayPauseButtons(false);
                            if (activity.progressTimer != null && activity.timeCurrentText != null) {
                                activity.progressTimer.stopBlinking();
                                activity.timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, unless it already shows the
                            // no_track text.
                            if (activity.statusText != null
                                    && !activity.statusText
                                    .equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED"
                            .equals(action)) {
                        // Position updates are dropped until updateSeekBar has cached the seek
                        // bar.
                        if (activity.seekBar != null) {
                            final int pos = intent.getIntExtra(
                                    "fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
                            activity.seekBar.setProgress(pos);
                            activity.setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    } else {
                        if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                .equals(action)) {
                            String trackName = intent
                                    .getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
                            // An empty text shows no_track. A non-empty text is blanked while the
                            // service is stopped and the title is not already no_track, matching
                            // the Stopped handling.
                            if (trackName == null || trackName.length() == 0) {
                                trackName = activity.getString(R.string.no_track);
                            } else {
                                if (activity.audioService != null) {
                                    if (activity.audioService.getState() == PlayerState.Stopped) {
                                        if (activity.statusText != null
                                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                            trackName = "";
                                        }
                                    }
                                }
                            }
                            activity.setTrackTitle(trackName);
                        } else {
                            // Only ERROR broadcasts reach this branch; a non-null message replaces
                            // the title and TRACK_CHANGED is not handled here.
                            if (!"fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED"
                                    .equals(action)
                                    && "fr.NortaLia.Quran.Audio.broadcast.ERROR"
                                    .equals(action)) {
                                final String error = intent
                                        .getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
                                if (error != null) {
                                    activity.setTrackTitle(error);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop; it keeps a reference to the activity.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio28171 activity;

        public SetRingtoneReceiver(final Audio28171 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio28171 activity;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // cache broadcasts need no handling in this screen
        }
    }
}
