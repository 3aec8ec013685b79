/*
 * A list screen for one fixed set of audio tracks, with transport buttons, a seek bar, shuffle and
 * repeat indicators, a per-track context menu and a track-info dialog. onStart binds the playback
 * and cache services and registers three receivers, and onStop undoes all of it; the receivers
 * write this class's package-private fields and call its helpers. The playlist is either built
 * from resource arrays or, when it is expandable, obtained from the playlist-manager service
 * through its receiver. Commands reach the playback service as intents started on its class, and
 * its state comes back as broadcasts. Shuffle and repeat modes live in shared preferences and are
 * reapplied to each new playlist, while the list position goes to the activity's private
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

public class Audio26905 extends SherlockListActivity implements View.OnClickListener {
    /**
     * File name under which the playlist manager loads, saves and expands this screen's playlist.
     */
    private static final String STORAGE_FILENAME = "Audio26905_playlist.json";

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is the max age passed to
     * loadPlaylist on a normal start and on restart.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Static, so one value is shared by every instance; this class only reads it, through
     * isContinuousPlay and getContinuousPlay.
     */
    private static boolean continuousPlay = true;
    /**
     * Name of the shared-preferences file for the shuffle and repeat modes, kept apart from the
     * activity-private preferences that hold the list position.
     */
    private static final String ACTIVITY_PREFS = "fr.NortaLia.Quran.Audio.AudioActivity";

    /**
     * One helper shared by all instances; onCreate asks it whether the action bar's home button
     * acts as up.
     */
    private static HomeAsUpHelper sHomeAsUpHelper = new HomeAsUpHelper();

    // -1 until the theme style has been looked up
    int mThemeStyle = -1;

    /**
     * Reloaded from the preferences on each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast mToast = null;

    /**
     * Added to each list position to get a playlist index. Nothing in this class assigns it, so it
     * keeps 0 and list positions equal playlist indexes.
     */
    private int mIndexOffset;

    /**
     * Set when a spinner is requested before the refresh menu item exists, so that
     * onCreateOptionsMenu shows it then. Kept across recreation in the saved state.
     */
    private boolean mProgressPending;
    /**
     * Whether the options menu keeps its refresh item; it follows mPlaylistIsExpandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * Chooses between building the playlist from resources and going through the playlist manager.
     * It also gates the save in onStop and the reload in onRestart.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * The refresh item whose action view turns into a spinner; null while the menu has no refresh
     * item.
     */
    private MenuItem mRefreshMenuItem;

    /**
     * Switches for the context-menu and share entries; each starts true and this class never
     * changes them.
     */
    private boolean mRingtoneMenuEnabled = true;
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;

    private boolean mShareMenuEnabled = true;

    private boolean mShareActionEnabled = true;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so
     * null means not registered.
     */
    private Audio26905$PlaylistManagerReceiver mPlaylistManagerReceiver;
    private Audio26905$AudioServiceReceiver mAudioServiceReceiver;

    private Audio26905$SetRingtoneReceiver mSetRingtoneReceiver;

    /**
     * Null until the playback service connects, and null again after onDestroy; this class itself
     * only ever clears it.
     */
    AudioService mAudioService;
    AudioCacheService mAudioCacheService;
    /**
     * The cache-state refresh pass. Each connect cancels the old one and replaces it, and onStop
     * cancels it.
     */
    private CacheRefreshTask5 mLoadTask;

    /**
     * True while bound to the playback service. onStop unbinds only then, and playTrack binds when
     * it is false.
     */
    boolean mServiceConnected = false;
    /**
     * Set once a bind has been requested, so onStart does not bind again while the connection is
     * pending; onStop resets it along with the unbind.
     */
    private boolean mBindRequested = false;

    /**
     * Tracks the cache-service binding: onStart binds while it is false and onStop unbinds while
     * it is true.
     */
    boolean mIsServiceBound;
    /**
     * Track-info dialog content, inflated once in onCreateDialog and filled in onPrepareDialog.
     */
    private View mTrackInfoView;

    // Preference keys for the shuffle and repeat modes
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

   /*
    * This is needed to restore the scrolling position of the list's top when
    * the playlist is re-generated
    */
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";
    /**
     * Written together with the scroll position whenever a playlist exists.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * When set, the next updateListAdapter that has both a playlist and a service may start track
     * 0, and then clears it. onCreate starts it as false.
     */
    boolean mNeedsInitialSync;

    /**
     * The screen's playlist, built in onCreate or replaced by the playlist-manager receiver; null
     * until one of them runs.
     */
    Playlist mPlaylist;

    /**
     * Created while the activity is constructed on the main thread, so the track-info runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int mLastRotation = -1;

    /**
     * List view state saved in onSaveInstanceState, read back in onRestoreInstanceState and
     * applied once in onResume.
     */
    private Parcelable listState;

    private ImageView mBackgroundImageView;

    PlaylistLoadTask mPendingRequest;

    /**
     * Connection objects that are given this screen; they receive the bound playback and cache
     * services.
     */
    private ServiceConnection mServiceConnection = new PlaybackServiceConnectionSecond(this);
    private ServiceConnection mCacheServiceConnection = new CacheServiceConnectionSecond(this);
    /*
     * Item whose track info is being loaded, or null.
     */
    AudioItem mPendingTrackInfoItem;
    boolean mBlinkVisible = false;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean mRetainingConfiguration;
    /**
     * The running track-info fetch, if any; onDestroy cancels it.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared against the no-track text by the receivers.
     */
    String mStatusText;
    private TextView mTrackTitleView;
    SeekBar mSeekBar;
    /**
     * Track-info fields shown by onPrepareDialog and carried through the saved instance state.
     */
    String mTrackInfoTitle;
    String mTrackInfoArtist;
    String mTrackInfoAlbum;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState while the dialog is
     * showing.
     */
    int mTrackInfoScrollY;
    /**
     * Whether the track-info dialog is showing; on recreation it makes onCreate load the playlist
     * with a max age of 0.
     */
    boolean mShowingTrackInfo;
    TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    /**
     * Posted one second ahead by updateSeekBar while the service plays.
     */
    Runnable mProgressUpdater = new ProgressUpdaterSecond(this);
    /**
     * Drives the blinking time label: started on pause, and stopped on the other states and in
     * onDestroy.
     */
    ProgressTicker mUpdateTimer = new ProgressTicker(
            new BlinkTaskSecond(this));

    /**
     * Looked up lazily; updatePlayPauseButtons keeps at most one of the pair visible.
     */
    private ImageButton mPlayButton;

    private ImageButton mPauseButton;

    /**
     * The stored preference wins, and a missing key reads as OFF. valueOf throws
     * IllegalArgumentException when the stored string names no RepeatMode. Without a preferences
     * object, the mode comes from the playlist, then from the service, then falls back to OFF.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, 0);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getRepeatMode();
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     * setPlaylistMode is what writes this key.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, 0);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getPlaylistMode();
            } else if (mAudioService != null) {
                mode = mAudioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first visible row and its top offset in pixels so that setSelectionFromTop can
     * restore them. For example, row 12 scrolled 30 pixels up saves index 12 and top -30. With no
     * child views the top is 0. Runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt(LIST_INDEX, index);
                ed.putInt(LIST_TOP, top);
                if (mPlaylist != null) {
                    // The playlist's player state and current index are stored along with the
                    // position.
                    ed.putString(PLAYER_STATE, mPlaylist.getPlayerState()
                            .name());
                    ed.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the method returns.
                ed.commit();
            }
        }
    }

    /**
     * Whether the service is playing this activity's playlist.
     */
    final boolean isPlayingCurrentPlaylist() {
        // False when either the service or the playlist is missing; the check uses isSamePlaylist,
        // not object identity.
        boolean result = false;
        if (mAudioService != null && mPlaylist != null) {
            result = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
        }
        return result;
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE,
     * so a missing telephony service counts as a phone. The result hides the ringtone menu entry
     * and refuses ringtone setting otherwise.
     */
    private boolean isPhone() {
        final TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tman == null
                || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. With a service track, the text is listening_to with
     * the service's title, plus the URI when the item shows it. With only a playlist cursor, the
     * text comes from getNowPlayingText. An empty result falls back to listening_to with the app
     * name.
     */
    private Intent createShareIntent() {
        String message = "";
        if (mAudioService != null && mAudioService.hasTrack()) {
            final String trackTitle = mAudioService.getNowPlayingText();
            // The no-track placeholder is skipped so that it is not shared as a title.
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, trackTitle);
            }
            final AudioItem audioItem = mAudioService.getCurrentItem();
            if (audioItem != null && audioItem.isUriShown()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += audioItem.getUri();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
            final AudioItem audioItem = mPlaylist.getCurrentItem();
            message = getNowPlayingText(audioItem);
        }

        // If the message is empty, create a generic 'Listening to...'
        // message, where ... is the name of the app
        if (message.length() == 0) {
            final String appName = ActionBarHelper.getAppName(this,
                    mThemeStyle);
            message = getString(R.string.listening_to, appName);
        }
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, message);
        return i;
    }

    /**
     * If the refresh item does not exist yet, the request is kept in mProgressPending and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            mProgressPending = false;
        } else {
            mProgressPending = true;
        }
    }

    /**
     * Clears any pending spinner request as well as the visible spinner.
     */
    final void hideRefreshProgress() {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(null);
        }
        mProgressPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. When the service plays
     * this playlist, the bar is enabled and set from the service's duration and position, the
     * times are set, the next tick is scheduled while playing, and the buttons follow the play
     * state. Otherwise the bar is disabled.
     */
    final void updateSeekBar() {
        mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        final SeekBar seekBar = mSeekBar;
        if (seekBar != null) {
            if (mAudioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    seekBar.setMax(mAudioService.getDuration());
                    if (mTrackTitleView == null) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    final int seekPosition = mAudioService.getPosition();
                    // A position of -1 puts the bar at 0 and shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = mAudioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter
                                .format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        // mProgressUpdater runs one second later on the UI thread.
                        seekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                } else {
                    // With no track, the bar sits at 0 but stays enabled.
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                seekBar
                        .setOnSeekBarChangeListener(new ProgressSeekListener2(this));
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The flag is forced false when the service plays another playlist. When both buttons are
     * found, exactly one is visible: pause while playing, play otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (mPlayButton == null) {
            mPlayButton = ((ImageButton) findViewById(R.id.play));
        }
        if (mPlayButton != null) {
            if (isPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (mPauseButton != null) {
            if (isPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mStatusText is updated even when no title view exists, so the saved state and the receivers'
     * comparisons see the newest title.
     */
    final void setTrackTitle(final String str) {
        mStatusText = str;
        if (mTrackTitleView == null) {
            mTrackTitleView = ((TextView) this
                    .findViewById(R.id.track_title));
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(str);
        }
    }

    /**
     * The view is cached after the first successful lookup; onStop does not clear this one.
     */
    void setCurrentTimeText(final String time) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = ((TextView) this
                    .findViewById(R.id.time_current));
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (mTotalTimeView == null) {
            mTotalTimeView = ((TextView) this.findViewById(R.id.time_total));
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing maxAge in milliseconds.
     * The outcome comes back to the receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent i = new Intent("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.action.LOAD",
                null, this, Audio26905_PlaylistManager.class);
        i
                .putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                        STORAGE_FILENAME);
        i.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Builds a playlist with no tracks, holding only the id, source, current modes and owner, and
     * makes it the manager's current playlist. It then starts the manager to fill it from the four
     * resource arrays and save it afterwards. The spinner shows until PLAYLIST_EXPANDED or an
     * expand error arrives. If the builder returns null, a toast says so and the list is rebound
     * to the current playlist.
     */
    final void expandPlaylist() {
        final Intent i = new Intent("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio26905_PlaylistManager.class);
        final Playlist playlist = new PlaylistBuilder(this).setId(
                "Audio26905/playlist_247539_62321_26905").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(
                getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(
                getClass().getName()).build();
        if (playlist != null) {
            Audio26905_PlaylistManager.setCurrentPlaylist(playlist);
            i.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio26905_track_files);
            i.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio26905_track_titles);
            i.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio26905_track_descriptions);
            i.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio26905_track_types);
            i
                    .putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                            STORAGE_FILENAME);
            i.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(i);
            showRefreshProgress();
        } else {
            Toast
                    .makeText(this, R.string.unable_to_expand_playlist,
                            Toast.LENGTH_LONG).show();
            this.updateListAdapter(getListView());
        }
    }

    final void savePlaylist() {
        final Intent i = new Intent("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.action.SAVE",
                null, this, Audio26905_PlaylistManager.class);
        i.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                STORAGE_FILENAME);
        // The manager saves its static current playlist, so mPlaylist is placed there before the
        // service is started.
        Audio26905_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(i);
    }

    /*
     * Hands the given playlist to the service, keeping the service's current
     * track selected in it where possible.
     */
    final void syncServicePlaylist(final Playlist playlist) {
        // Nothing is handed over without a service and a playlist. When the service holds a
        // playlist that is not identical to mPlaylist, it must be the same playlist or the method
        // returns, and the service's current item is then kept selected. Callers here pass
        // mPlaylist, so both checks compare against the same playlist.
        if (mAudioService != null && playlist != null) {
            final Playlist currentPlaylist = mAudioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!currentPlaylist.isIdentical(mPlaylist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service playlist's index is reused when it still points at the service's
                    // current item. Otherwise that item is searched for in the new playlist, first
                    // as an item and then by URI. For example, if index 3 of the service playlist
                    // no longer holds the service's item and that item sits at index 5 of the new
                    // playlist, 5 is selected.
                    int currentPosition = currentPlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.isSameItem(currentPlaylist.getItem(currentPosition),
                                    mAudioService.getCurrentItem())) {
                        // Look for the service's current item in the new playlist
                        final AudioItem audioItem = mAudioService.getCurrentItem();
                        if (audioItem != null) {
                            currentPosition = playlist.indexOf(audioItem);
                            if (currentPosition == -1) {
                                currentPosition = playlist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // An index that stays -1 or is out of range leaves the new playlist's
                    // selection unchanged.
                    if (playlist.isValidIndex(currentPosition)) {
                        playlist.setCurrentIndex(currentPosition);
                    }
                }
                // The player state is copied even when the two playlists are identical.
                playlist.setPlayerState(mAudioService.getState());
            }
            // A service with no playlist yet receives this one directly, skipping the matching
            // above.
            mAudioService.setPlaylist(playlist);
            mAudioService.refresh();
        }
    }

    /*
     * Whether the file for the given URI is present in the audio cache.
     */
    boolean isCached(final String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the cache
        // path for that URI. The file check runs on the calling thread.
        return mAudioCacheService != null && uri != null && uri.length() > 0
                && new File(mAudioCacheService.getPath(uri)).exists();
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
        // Nothing happens until the time label has been looked up.
        if (mUpdateTimer != null && mCurrentTimeView != null) {
            mUpdateTimer.startBlinking();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startPendingSync() {
        // Rebinding the adapter also runs the pending initial sync when mNeedsInitialSync is set.
        updateListAdapter(getListView());
    }

    /** Puts the list back at the first row and offset that the saved list position holds. */
    void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Uses the same keys as saveListPosition; with nothing saved, both default to 0, the top
        // of the list.
        getListView().setSelectionFromTop(prefs.getInt(LIST_INDEX, 0), prefs.getInt(LIST_TOP, 0));
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    void finishServiceSetup() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        // Requires a connected playback service, since mAudioService is used here without a check.
        updatePlayPauseButtons(mAudioService.isPlaying());

        // An earlier pass is cancelled so that only the newest one updates the rows.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }

        mLoadTask = new CacheRefreshTask5();
        mLoadTask.activity = this;
        mLoadTask.execute();
    }

    void onCacheDisconnected() {
        // Without a cache service, isCached reports false and the context-menu actions fall back
        // to starting the cache service with intents.
        mAudioCacheService = null;
    }

    static void clearTrackInfoItem(final Audio26905 activity) {
        // A non-null item is what makes a recreated screen resume the info fetch, so clearing it
        // ends that.
        activity.mPendingTrackInfoItem = null;
    }

    static void clearTrackInfoTask(final Audio26905 activity) {
        activity.mTrackInfoTask = null;
    }

    static void resetTrackInfoScroll(final Audio26905 activity) {
        activity.mTrackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the screen's playlist and shuffles it for SHUFFLE. The service's
     * playlist gets the same mode, and is reshuffled only when there is no screen playlist or its
     * order differs from the screen playlist's. The indicator, the stored preference and an
     * optional toast follow; a null or empty message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (mPlaylist != null) {
            mPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist aPlaylist = (mAudioService != null) ? mAudioService
                .getPlaylist()
                : null;
        if (aPlaylist != null) {
            aPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE
                    && (mPlaylist != null ? !aPlaylist.hasSameOrder(mPlaylist) : true)) {
                aPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, 0);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        final ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself as well as on the screen's playlist. The
     * indicator, the preference and the optional toast follow.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, 0);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS each have their own icon; every other mode shows the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

   /*
    * this needs to handle context menu items for a playlist as well as other
    * menu items
    */

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // The item id is the clicked row's list position, as onCreateContextMenu added it, and the
        // group id selects the action. indexWithOffset turns the position into a playlist index.
        boolean result = true;
        final int index = item.getItemId();
        // An id of -1 is left to the superclass.
        if (index != -1) {
            final int groupId = item.getGroupId();
            final int indexWithOffset = index + mIndexOffset;
            switch (groupId) {
                case 1: //Ringtone
                    // Groups 1 to 3 set the row's track as ringtone, notification sound or alarm
                    // sound through setRingtone.
                    if (mRingtoneMenuEnabled) {
                        setRingtone(indexWithOffset, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: //Notification sound
                    if (mNotificationMenuEnabled) {
                        setRingtone(indexWithOffset,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: //Alarm sound
                    if (mAlarmMenuEnabled) {
                        setRingtone(indexWithOffset, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: //Share
                    // Share builds its text from getNowPlayingText, falling back to listening_to
                    // with the app name. It shows a toast when the item or the playlist is
                    // missing.
                    if (mShareMenuEnabled) {
                        Intent intent = null;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(indexWithOffset);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);   
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, 
                                            ActionBarHelper.getAppName(this, mThemeStyle));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // Download and play
                case 12: // Download to cache
                {
                    String url = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(indexWithOffset);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise the cache service is started
                        // with a download intent. Group 11 asks for playback afterwards, while
                        // group 12 only caches.
                        if (audioItem != null && audioItem.isDownloadable() && 
                                !audioItem.getSource().isLiveStream()) {
                            url = audioItem.getUri();
                            if (mAudioCacheService != null) {
                                mAudioCacheService.startDownload(
                                        url, false, (groupId != 12));
                            } else {
                                Intent i = new Intent(
                                    "fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                i.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", url);
                                i.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY",
                                        groupId != 12);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (mPlaylist != null) {
                        if (mAudioCacheService != null) {
                            AudioItem audioItem = mPlaylist
                                    .getItem(indexWithOffset);
                            if (audioItem != null) {
                                mAudioCacheService.cancelDownload(audioItem
                                        .getUri());
                            }
                        }
                    }
                    break;
                case 19: // Delete from cache
                    if (mPlaylist != null) {
                        final AudioItem audioItem = mPlaylist
                                .getItem(indexWithOffset);
                        if (audioItem != null) {
                            // Deleting goes through the bound service if there is one, or else
                            // through a delete intent to the cache service.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteFile(audioItem.getUri());
                            } else {
                                final Intent i = new Intent(
                                        "fr.NortaLia.Quran.Audio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), 
                                            AudioCacheService.class);
                                i.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", 
                                        audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;
                case 16: //Pause
                    // Pause and stop act only on the row the service is playing from this
                    // playlist. refresh and setAutoResume(false) run before the intent is sent.
                    if (mAudioService != null && mPlaylist != null
                            && isPlayingCurrentPlaylist()
                            && mPlaylist.isCurrentIndex(indexWithOffset)) {
                        mAudioService.refresh();
                        mAudioService.setAutoResume(false);
                        final Intent i = new Intent(
                                mAudioService.getPauseAction(), null, this,
                                mAudioService.getClass());
                        startService(i);
                    }
                    break;
                case 17: //Stop
                    if (mAudioService != null && mPlaylist != null
                            && isPlayingCurrentPlaylist()
                            && mPlaylist.isCurrentIndex(indexWithOffset)) {
                        mAudioService.refresh();
                        mAudioService.setAutoResume(false);
                        final Intent i = new Intent(
                                mAudioService.getStopAction(), null, this,
                                mAudioService.getClass());
                        startService(i);
                    }
                    break;
                case 18: // Clear the resume point
                    // Resets the saved resume point to 0. For the playing row the service also
                    // seeks to 0; for other rows only the cache service is updated. The rows are
                    // redrawn when either update happened.
                    if (mAudioService != null && mPlaylist != null) {
                        boolean playlistUpdated = false;
                        if (isPlayingCurrentPlaylist()
                                && mPlaylist.isCurrentIndex(indexWithOffset)) {
                            mAudioService.refresh();
                            mAudioService.setAutoResume(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setPlaybackPosition(
                                        mPlaylist.getItemUri(indexWithOffset), 0);
                            }
                            playlistUpdated = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setPlaybackPosition(
                                    mPlaylist.getItemUri(indexWithOffset), 0);
                            playlistUpdated = true;
                        }
                        if (playlistUpdated) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        
                    }
                    break;
                case 14: // Play
                    // Groups 14 and 15 both play the row.
                    playTrack(indexWithOffset);
                    break;
                case 15:
                    playTrack(indexWithOffset);
                    break;
                case 6: // Track info
                {
                    if (mPlaylist != null) {
                        final AudioItem aItem = mPlaylist.getItem(indexWithOffset);
                        if (aItem != null) {
                            aItem.getSource().isLiveStream();
                            // The item is kept for onPrepareDialog of the progress dialog, which
                            // starts the fetch, and it is saved across recreation.
                            mPendingTrackInfoItem = aItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the screen: it inflates the music controls, wires the buttons and indicators to
     * onClick, and sets up the theme and action bar. It restores the saved track-info and title
     * state, and then obtains the playlist either through the playlist manager or by building it
     * from resources. The rotation is recorded last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutToLoad;
        layoutToLoad = R.layout.audio_list;
        setContentView(layoutToLoad);
        
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids inside the inflated layout, so the findViewById calls below find
            // the play, pause and other controls.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated != null) {
                final TextView tv = (TextView) inflated.findViewById(R.id.track_title);
                if (tv != null) {
                    // Give the track title an explicit text colour
                    try {
                        tv.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // Keep the theme's colour
                    }
                }
            } else {
                // If inflation gives nothing, the stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }
        
        if (mPlayButton == null) {
            mPlayButton = ((ImageButton) findViewById(R.id.play));
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleView = findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        final View repeatView = findViewById(R.id.indicator_repeat_box);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }
        
        // The theme is looked up once per instance.
        if (mThemeStyle == -1) {
            mThemeStyle = ActionBarHelper.getThemeId(this);
        }
        
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final boolean homeButtonEnabled = sHomeAsUpHelper.shouldUseHomeAsUp(this,
                    "classic");
            ActionBarHelper.setup(actionBar, false, homeButtonEnabled);
            ActionBarHelper.applyTheme(this, actionBar, mThemeStyle);
        }

        final ListView lv = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        mBackgroundImageView = (ImageView) findViewById(R.id.background_image);
        // The image loaded here is released again in onDestroy.
        if (mBackgroundImageView != null) {
            ImageLoader.loadImage(mBackgroundImageView, getResources(), 
                    R.drawable.audio26905_background_image);
        }
        
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, the title and the menu flags after recreation.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            mPendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was under way.
            gettingTrackInfo = (mPendingTrackInfoItem != null);
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mProgressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        mNeedsInitialSync = false;

        // With the manager idle, an expandable playlist is loaded from its stored file and arrives
        // through the receiver. Otherwise the playlist is built here from the four resource arrays
        // and bound at once.
        if (!Audio26905_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio26905_track_types,
                    R.array.Audio26905_track_files);
            if (mPlaylistIsExpandable) {
                this.mNeedRefreshAction = true;
                long maxAge = ONE_DAY;
                // A track-info dialog that is open or being fetched drops the max age from one day
                // to 0.
                if (mShowingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                mPlaylist = new PlaylistBuilder(this).setId(
                        "Audio26905/playlist_247539_62321_26905").setTracks(
                        this, R.array.Audio26905_track_files,
                        R.array.Audio26905_track_titles,
                        R.array.Audio26905_track_descriptions,
                        R.array.Audio26905_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(
                        getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(
                        getClass().getName()).build();
                updateListAdapter(lv);
            }
        } else {
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio26905_track_types,
                    R.array.Audio26905_track_files);
                this.mNeedRefreshAction = mPlaylistIsExpandable;
            }
            if (Audio26905_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); 
        
        ActivityTracker.onCreate(this);
        ActivityHelper.setup(this);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a valid playlist index. Each entry's item id is the raw list position
     * and its group id names the action for onContextItemSelected. The track-info entry needs an
     * item, and the ringtone entry needs isPhone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int infoPosition = aMenuInfo.position;
        final int position = infoPosition + mIndexOffset;
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, infoPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneMenuEnabled && isPhone()) {
                menu.add(1, infoPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationMenuEnabled) {
                menu.add(2, infoPosition, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmMenuEnabled) {
                menu.add(3, infoPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareMenuEnabled) {
                menu.add(4, infoPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the "listening to" text for an item: the title, then any album, artist and year
     * in parentheses, then the URI when the item includes it. Example: title "Intro", album
     * "Vol 1", no artist and year "2" give "Intro (Vol 1, 2)". Without a title only the URI is
     * used, and a null item gives an empty name. The result is always formatted through
     * R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String albumAndTrack;
        
        if (item != null) {
            albumAndTrack = item.getTitle();
            if (albumAndTrack != null && albumAndTrack.length() > 0) {
                final String albumName = item.getAlbum();
                final String artistName = item.getArtist();
                final String year = item.getYear();
                boolean haveAlbumName = (albumName != null && albumName.length() > 0);
                boolean haveArtistName = (artistName != null && artistName.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbumName || haveArtistName || haveYear) {
                    String metaFields = albumAndTrack + " (";
                    if (haveAlbumName) {
                        metaFields += albumName;
                        if (haveArtistName) {
                            metaFields += ", " + artistName;
                        }
                        if (haveYear) {
                            metaFields += ", " + year;
                        }
                    } else if (haveArtistName) {
                        metaFields += artistName;
                        if (haveYear) {
                            metaFields += ", " + year;
                        }
                    } else if (haveYear) {
                        metaFields += year;
                    }
                    albumAndTrack = metaFields + ")";
                }
                if (item.isUriShown()) {
                    if (albumAndTrack.length() > 0) {
                        albumAndTrack += " ";
                    }
                    albumAndTrack += item.getUri();
                }
            } else {
                final String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    albumAndTrack = item.getUri();
                } else {
                    albumAndTrack = "";
                }
            }
        } else {
            albumAndTrack = "";
        }
        
        return getString(R.string.listening_to, albumAndTrack);
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and an item that is not a live
     * stream; a ringtone type also needs isPhone. When all of these hold, SetRingtoneService is
     * started with the item, the playlist folder and the type. Otherwise a toast names the
     * problem.
     */
    private void setRingtone(final int titleIndex, final int type) {
        final boolean sdCard = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (sdCard) {
            AudioItem audioItem = null;

            if (mPlaylist != null) {
                // An invalid index leaves the item null, which shows the could-not-get-item toast.
                if (mPlaylist.isValidIndex(titleIndex)) {
                    audioItem = mPlaylist.getItem(titleIndex);
                }
                if (audioItem != null) {
                    if (audioItem.getSource().isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            final Intent ringtoneIntent = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            ringtoneIntent
                                    .putExtra(
                                            "fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM",
                                            audioItem);
                            // The folder the item belongs to
                            ringtoneIntent.putExtra(
                                    "fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.getFolder());
                            ringtoneIntent.putExtra(
                                    "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(ringtoneIntent);
                        }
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
            final String typeName = getRingtoneTypeName(type);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ids for showDialog. onCreateDialog builds each dialog once and onPrepareDialog fills it on
     * every show.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                // Kept in mTrackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // the dialog's views.
                mTrackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DismissFlagClickListener(this))
                        .setOnCancelListener(new DismissFlagCancelListener(this))
                        .create();
                break;
            // The fetch itself starts in onPrepareDialog; cancelling is handled by
            // CancelTaskOnCancelListener3.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new CancelTaskOnCancelListener3(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop send intents to the service. Prev
     * and next move the service when it plays this playlist; otherwise they only move the screen's
     * cursor and redraw the rows. The indicator boxes toggle shuffle or cycle repeat.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (mAudioService != null) {
                    // The service gets the screen's playlist first, so the index in the play
                    // intent refers to it; without a playlist the index is 0.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.refresh();
                    final Intent i = new Intent(
                            mAudioService.getPlayAction(), null, this,
                            mAudioService.getClass());
                    i.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
                            (mPlaylist != null) ? mPlaylist.getCurrentIndex()
                                    : 0);
                    i.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (viewId == R.id.pause) {
                if (mAudioService != null) {
                    final Intent i = new Intent(
                            mAudioService.getPauseAction(), null, this,
                            mAudioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (mAudioService != null) {
                    final Intent i = new Intent(
                            mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // A true result implies mAudioService is non-null.
                if (isPlayingCurrentPlaylist()) {
                    final Intent i = new Intent(
                            mAudioService.getPreviousAction(), null, this,
                            mAudioService.getClass());
                    startService(i);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        final BaseAdapter ba = (BaseAdapter) getListAdapter();
                        if (ba != null) {
                            ba.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent i = new Intent(
                            mAudioService.getNextAction(), null, this,
                            mAudioService.getClass());
                    startService(i);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(AdvanceMode.MANUAL);
                        final BaseAdapter ba = (BaseAdapter) getListAdapter();
                        if (ba != null) {
                            ba.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (viewId == R.id.indicator_shuffle_box) {
                    if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE, 
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL, 
                                getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat_box) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
                    // each step; from OFF, a click gives ONE_TRACK.
                    final RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu sMenu = shuffleItem.getSubMenu();
            if (sMenu != null) {
                final PlaylistMode mode = getShuffleMode();
                MenuItem menuItem = sMenu
                        .findItem((mode == PlaylistMode.SEQUENTIAL) ? 
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu sMenu = repeatItem.getSubMenu();
            if (sMenu != null) {
                final RepeatMode mode = getRepeatMode();
                int selectedModeId;
                switch (mode) {
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedModeItem = sMenu.findItem(selectedModeId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the screen menu, then the default menu. The share provider gets an intent built
     * now, so its text reflects the track at the time the menu is created. The refresh item is
     * kept only when mNeedRefreshAction is set, and a spinner requested earlier is shown at this
     * point.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu om) {
        final MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, om);
        if (mShareActionEnabled) {
            final MenuItem shareItem = om.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareProvider = 
                        (ShareActionProvider) 
                            shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider
                            .setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            om.removeItem(R.id.share);
        }
        mi.inflate(R.menu.default_options_menu, om);
        if (mNeedRefreshAction) {
            mRefreshMenuItem = om.findItem(R.id.refresh);
            if (mProgressPending) {
                showRefreshProgress();
            }
        } else {
            mRefreshMenuItem = null;
            om.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(om);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handled items stop here. The shuffle items are not marked handled, so they also reach
     * ActionBarHelper and the superclass. Refresh saves the scroll position before expanding, and
     * the repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                if (mPlaylist != null) {
                    final AudioService service = mAudioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    final Intent i = new Intent(
                            mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }
        return (handled || ActionBarHelper.handleMenuItem(this, item) ||
                super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position on each pause and ends the configuration-retaining window.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        mRetainingConfiguration = false;
    }

    /**
     * For the info dialog, fills in the title, or a no-title text, and shows each optional field's
     * heading, line and text only when that field is non-empty. For the progress dialog, starts
     * the metadata fetch for mPendingTrackInfoItem with a loader chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView tv = (TextView) mTrackInfoView
                            .findViewById(R.id.title_text);
                    if (tv != null) {
                        if (mTrackInfoTitle != null
                                && mTrackInfoTitle.length() > 0) {
                            tv.setText(mTrackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = mTrackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mTrackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mTrackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mTrackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mTrackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mTrackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) mTrackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted, so it runs after this preparation returns.
                                scrollView.post(new ScrollToPositionRunnable6(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem aItem = mPendingTrackInfoItem;
                if (aItem != null) {
                    // Live streams are queried remotely by URI, assets are read through an asset
                    // file descriptor, and any other item is read by URI. Each task is kept in
                    // mTrackInfoTask so that a cancel can stop it.
                    if (aItem.getSource().isLiveStream()) {
                        mPendingTrackInfoItem = aItem;
                        final MetadataCallbackSecond mc = new MetadataCallbackSecond(this,
                                aItem);
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(
                                mc);
                        mTrackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{aItem.getUri()});
                    } else {
                        mPendingTrackInfoItem = aItem;
                        TrackInfoLoadedCallback2 c = new
                                TrackInfoLoadedCallback2(this, aItem);
                        if (aItem.isAsset()) {
                            final MetadataLoadTask loadTask = new MetadataLoadTask(c);
                            mTrackInfoTask = loadTask;
                            String path;
                            try {
                                path = aItem.getUri();
                                final String folder = mPlaylist != null ? mPlaylist.getFolder() : null;
                                if (folder != null && !folder.equals("")) {
                                    // Assets live under the playlist folder when one is set; for
                                    // example, folder audio and URI track1.mp3 open
                                    // audio/track1.mp3.
                                    path = folder + "/" + path;
                                }
                                final AssetFileDescriptor afd = 
                                        this.getAssets().openFd(path);
                                loadTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the pending state is cleared and
                                // the info dialog is shown by a posted runnable.
                                mTrackInfoTask = null;
                                mPendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable3(this, aItem));
                                }
                            }
                        } else {
                            final MetadataLoader loader = new MetadataLoader(c);
                            mTrackInfoTask = loader;
                            loader.execute(new String[]{aItem.getUri()});
                        }
                    }
                } else {
                    // Without a pending item, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable4(this));
                    }
                }
            }
        }
    }

    /**
     * Stops the blinking, cancels any info fetch, drops the service reference and releases the
     * background image. Unbinding and receiver removal happen earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // The blinking time label stops with the screen.
        if (mUpdateTimer != null) {
            mUpdateTimer.stopBlinking();
        }
        final AudioService service = this.mAudioService;
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackInfoItem = null;
        mAudioService = null;
        if (mBackgroundImageView != null) {
            mBackgroundImageView.setImageDrawable(null);
            mBackgroundImageView.setBackgroundDrawable(null);
            mBackgroundImageView = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView l, final View v,
                                   final int position, final long id) {
        final int index = position + mIndexOffset;
        // A negative index is ignored, but the superclass is still called.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Moves the playlist cursor to index and reads the row from the adapter. With a service, the
     * playlist is handed over, auto-resume is turned off and a play intent carrying the index is
     * sent. The cached title view is dropped so that it is looked up again. Without a connection,
     * the same intent is used to bind; with one, the seek bar updates at once.
     */
    void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        final AudioItem aItem = (AudioItem) getListAdapter()
                .getItem(index);
        if (aItem != null) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.refresh();
                mAudioService.setAutoResume(false);
                final Intent svc = new Intent(
                        mAudioService.getPlayAction(), null, this,
                        mAudioService.getClass());
                svc.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
                startService(svc);
                mTrackTitleView = null;
                if (!mServiceConnected) {
                    mBindRequested = true;
                    bindService(svc, mServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position saved by saveListPosition. With mNeedsInitialSync set, track 0
     * starts if the service asked for a start, or if it is idle with another playlist. The flag is
     * then cleared, so this happens once.
     */
    void updateListAdapter(final ListView listView) {
        if (listView != null) {
            final ListAdapter la = getListAdapter();
            if (la == null) {
                final PlaylistAdapter pa = new PlaylistAdapter(
                        this, mPlaylist, R.layout.audio_list_row_audio26905);
                this.setListAdapter(pa);
            } else {
                final PlaylistAdapter pa = (PlaylistAdapter) la;
                if (pa != null) {
                    pa.setPlaylist(mPlaylist);
                }
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int lastListIndex = prefs.getInt(LIST_INDEX, 0);
                final int lastListTop = prefs.getInt(LIST_TOP, 0);
                final ListView lv = getListView();
                // Runs on every rebind, so each load or expand returns the list to the last saved
                // position.
                lv.setSelectionFromTop(lastListIndex, lastListTop);
            }
            if (mNeedsInitialSync && mPlaylist != null && mAudioService != null) {
                final boolean isCurrentPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                // Track 0 starts when the service asks for autoplay, or when it is stopped and
                // holds another playlist. For example, a stopped service with no matching playlist
                // plays track 0, only once because the flag is cleared below.
                if (mAudioService.shouldAutoPlay() ||
                        (mAudioService.isStopped() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                mNeedsInitialSync = false;
            }
        }
    }

    /**
     * For an expandable playlist, a stored EXPANDED status expands again and SAVED reloads with a
     * one-day max age. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio26905_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once, then cleared so that a later resume does not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    /**
     * Saves the list state, the pending info item when there is one, the info fields and scroll,
     * the title and the menu flags; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (mPendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the info dialog is
        // showing; otherwise no offset is saved.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            final View scrollView = mTrackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mProgressPending);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }
    
    /**
     * Binds to the playback service with a START intent and to the cache service, registers the
     * three receivers, and updates the seek bar. Each step is skipped when it is already done, so
     * a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), mThemeStyle);
        mPlayerType = PodcastPreferences
                .getPlayerType(this);
        // mBindRequested stops a second bind while the first connection is still pending.
        if (!mServiceConnected && !mBindRequested) {
            mBindRequested = true;
            final Intent intent = new Intent(
                        "fr.NortaLia.Quran.Audio.audio.action.START", null,
                        this, AudioService.class);
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mIsServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (mAudioServiceReceiver == null) {
            final IntentFilter iF = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            iF.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iF.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            iF.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            iF.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new Audio26905$AudioServiceReceiver(this);
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, iF);
            }
        }
        if (mSetRingtoneReceiver == null) {
            final IntentFilter iF = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            iF.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new Audio26905$SetRingtoneReceiver(this);
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, iF);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            final IntentFilter iF = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iF.addAction("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iF.addAction("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iF.addAction("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iF.addAction("fr.NortaLia.Quran.Audio.Audio26905.PlaylistManager.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new Audio26905$PlaylistManagerReceiver(this);
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, iF);
            }
        }
        // If the service has not connected yet, this leaves the seek bar disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services and unregisters the receivers. It also drops the cached
     * title view and seek bar so that later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistIsExpandable && !Audio26905_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        } 
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        if (mServiceConnected) {
            unbindService(mServiceConnection);
            mServiceConnected = false;
            mBindRequested = false;
        }
        if (mIsServiceBound) {
            unbindService(mCacheServiceConnection);
            mIsServiceBound = false;
        }
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        mTrackTitleView = null;
        mSeekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService svc = mAudioService;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        mRetainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
     }

    /**
     * Ignores null or empty messages and reuses one toast, replacing its text.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

}
