/*
 * Audio list screen that shows one playlist of tracks defined by resource arrays and drives
 * playback through the bound AudioService and AudioCacheService. The playlist is either built
 * directly in onCreate or requested from the Audio25672_PlaylistManager service, whose result
 * broadcasts reach Audio25672$PlaylistManagerReceiver, which installs it. onStart binds both
 * services and registers three receivers, and onStop unbinds, unregisters and saves, so the two
 * must stay paired. Player broadcasts call back into the package-visible fields and methods here
 * to move the seek bar, the title and the buttons. Shuffle and repeat modes live in the PREFS_NAME
 * preferences and are pushed to both the screen's playlist and the service's playlist.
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

public class Audio25672 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Private and never changed in this class, so isContinuousPlay and getContinuousPlay both
     * return true.
     */
    private static boolean continuousPlay = true;

    /**
     * Shared by every instance. onCreate asks it whether the action bar should show home-as-up for
     * the "classic" style.
     */
    private static HomeAsUpHelper actionBarStyler = new HomeAsUpHelper();

    /**
     * Preferences file for the PLAYLIST_MODE and REPEAT_MODE keys. The list position goes to the
     * activity's own getPreferences store instead, under listIndex and listTop.
     */
    static final String PREFS_NAME = "fr.NortaLia.Quran.Audio.AudioActivity";

    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO is what starts the metadata
     * fetch, in onPrepareDialog. DIALOG_TRACK_INFO displays the result held in the trackInfo
     * fields.
     */
    static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * onPrepareDialog posts the track info follow-up runnables through this handler, so they run
     * after the dialog preparation has returned rather than inside it.
     */
    private final Handler handler = new Handler();

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop, so null
     * means not registered. setRingtoneReceiver and playlistManagerReceiver follow the same rule.
     */
    private Audio25672$AudioServiceReceiver audioServiceReceiver;

    /**
     * unbindService in onStop must receive the same connection objects that were passed to
     * bindService, so each instance keeps one connection per service for its whole life.
     */
    private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection4(this);

    private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);

    private Audio25672$SetRingtoneReceiver setRingtoneReceiver;
    private Audio25672$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of DIALOG_TRACK_INFO. It is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack reset it to null, which makes the
     * next updateSeekBar set the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * Re-read from the layout on every updateSeekBar call. onStop sets it to null, and the
     * broadcast handlers check for null before touching it.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView timeTotalView;

    private ImageView backgroundImage;

    /**
     * Present only when needRefreshAction is true. showProgress and hideProgress swap its action
     * view for a spinner and back.
     */
    private MenuItem refreshMenuItem;

    private boolean progressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is carried across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The bound playback service. It is null when no service is connected and is cleared in
     * onDestroy.
     */
    AudioService audioService;

    /**
     * Guards the cache service binding: onStart binds only while it is false, and onStop unbinds
     * only while it is true and then clears it.
     */
    boolean cacheServiceConnected;

    /**
     * Track whose information is being fetched. onSaveInstanceState saves it as GettingTrackInfo,
     * and a recreated screen then keeps the saved playlist load from using the one-day maximum
     * age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, which onDestroy cancels.
     */
    TrackInfoTask infoTask;
    /**
     * Bound cache service, or null. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    AudioCacheService audioCacheService;
    /**
     * -1 means the theme id has not been read yet. onCreate reads it once from ActionBarHelper,
     * and onStart reapplies it.
     */
    int themeIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * bindRequested stops onStart from binding a second time while a bind is already under way.
     * onStop clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags start true and are never changed in this class. The context menu and the options
     * menu test them before offering each entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    boolean blinkVisible = false;

    private int displayRotation = -1;

    /**
     * Blinks the current-time label through BlinkVisibilityRunnable. The blinking is started when
     * playback pauses and stopped when it plays, prepares or stops.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkVisibilityRunnable(this));

    /**
     * Set by onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Added to list positions to turn them into playlist indexes. It is never assigned in this
     * class, so it stays 0 and a row position equals its playlist index.
     */
    private int listOffset;

    /**
     * At most one cache state pass runs at a time: onServiceReady cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheStateUpdateTask2 cacheRefreshTask;
    /**
     * When true, the next updateListAdapter call that has both a playlist and a service may start
     * track 0. onCreate clears it.
     */
    boolean pendingInitialScroll;

    /**
     * Records whether the track info dialog is up. It is saved and restored so that
     * onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it, and
     * ScrollToRunnable restores it once the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Fields of the track info dialog. A null or empty value hides that field's heading, separator
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and then cleared.
     */
    private Parcelable savedListState;

    /**
     * True when the track list must be built by the playlist manager service instead of directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * updateSeekBar posts this on the seek bar 1000 ms ahead while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable3(this);

    /**
     * The screen's own playlist. It can differ from the service's playlist, and isPlayingPlaylist
     * compares the two with isSamePlaylist.
     */
    Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the title view was missing, so that
     * onSaveInstanceState can restore it.
     */
    String statusText;

    PlaylistLoadTask playlistTask;

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With setInflatedId(View.NO_ID), the inflated control bar keeps the id from its own
            // layout instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView label = (TextView)inflated.findViewById(R.id.track_title);
                if(label != null) {
                    try {
                        // ColorParser.parse may throw IllegalArgumentException, in which case the
                        // label keeps the color from its layout.
                        label.setTextColor(ColorParser.parse("#bebebe"));
                    } catch(IllegalArgumentException e) {
                        //don't change the color
                    }
                }
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility on every state change.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Both indicator boxes route to onClick, which toggles shuffle and cycles through the
        // repeat modes.
        View box = findViewById(R.id.indicator_shuffle_box);
        if(box != null) {
            box.setOnClickListener(this);
        }

        box = findViewById(R.id.indicator_repeat_box);
        if(box != null) {
            box.setOnClickListener(this);
        }

        if(themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setup(actionBar, false, actionBarStyler.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();

        // A long press on a row opens the per-track menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio25672_background_image);
        }

        boolean gettingTrackInfo = false;
        // On recreation, the dialog contents, the title and the progress, refresh and expandable
        // flags come back from the bundle, under the keys written by onSaveInstanceState.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // progressPending holds a spinner request made before the refresh menu item existed;
            // onCreateOptionsMenu applies it once the item is there.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingInitialScroll = false;
        // When the manager service is idle, the playlist is built here. When it is busy loading or
        // expanding, its broadcast will deliver the playlist, so only the flags are set.
        if(!Audio25672_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25672_track_types, R.array.Audio25672_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                //load a saved playlist, if it exists
                long maxAge = 0L;
                // maxAge is one day (86,400,000 ms), or 0 while the track info dialog is shown or
                // being fetched. The manager receives it as MAX_AGE_MILLISECS.
                if(!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and types arrays, using the stored modes, with no round trip to the manager.
                playlist = new PlaylistBuilder(this)
                        .setId("Audio25672/playlist_247539_62321_25672")
                        .setTracks(this, R.array.Audio25672_track_files,
                                R.array.Audio25672_track_titles,
                                R.array.Audio25672_track_descriptions,
                                R.array.Audio25672_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // On a first creation the expandable flag is computed fresh. After recreation, the
            // values restored from the bundle are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio25672_track_types, R.array.Audio25672_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion that is already under way.
            if(Audio25672_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        ActivityHelper.setup(this);

        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // displayRotation is recorded only when the window manager returns a display.
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when a context menu for the view is about to be shown. Unlike
     * onCreateOptionsMenu(Menu) , this will be called every time the context menu
     * is about to be shown and should be populated for the view (or item inside
     * the view for AdapterView subclasses, this can be found in
     * the menuInfo)
     *
     * Use onContextItemSelected(android.view.MenuItem)
     * to know when an item has been selected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu belongs to a list row, so menuInfo is an AdapterContextMenuInfo, and its
        // position plus listOffset gives the playlist index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int index = info.position + listOffset;

        // Rows outside the playlist get no menu entries at all.
        if((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Every entry uses the row position as its item id and an action constant as its
                // group id, and onContextItemSelected reads both back.
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row whose item is null still gets a generic header and the sound and share
                // entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when canSetRingtone returns true, that is, when
            // there is no telephony manager or it reports a phone type other than PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled && canSetRingtone()) {
                menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu item is selected. Will be invoked after
     * the selected menu item handles the event and before menu
     * cleanup. If this method returns true, the selected menu item will not be
     * informed that a context menu item has been selected.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // An item id of -1 is not one of the track entries, which all carry a row position of 0 or
        // more, so it goes to the superclass.
        if(id != -1) {
            int groupId = item.getGroupId();
            int index = listOffset + id;
            switch(groupId) {
                case MENU_GROUP_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            pendingTrackItem = audioItem;
                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for pendingTrackItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = getTrackDescription(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_TRACK:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise AudioCacheService is started
                        // with a DOWNLOAD intent carrying the URI. AUTOPLAY true on the intent
                        // matches the true last argument of the direct call.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_TRACK_ONLY:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as the download case above, but with false as the last argument and
                        // AUTOPLAY false on the intent.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CACHE_TRACK:
                {
                    // Cancels the item's download by URI. Without a bound cache service nothing
                    // happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_TRACK_FROM_CACHE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached copy, either through the bound service or by
                            // sending a DELETE intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                                deleteIntent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY_TRACK:
                {
                    playTrack(index);
                    break;
                }
                // Selecting a track does the same as playing it.
                case MENU_GROUP_SELECT_TRACK:
                {
                    playTrack(index);
                    break;
                }
                case MENU_GROUP_PAUSE_TRACK:
                {
                    // Pause and stop act only when the row is the service's current track on this
                    // same playlist. refresh and setAutoResume(false) run before the intent is
                    // started with the service's own action string and class.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_STOP_TRACK:
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_CLEAR_TRACK_RESUME_INFO:
                {
                    // For the service's current track, this also seeks to 0 and clears the stored
                    // position. For any other row, it only clears the stored position in the cache
                    // service. Rows are redrawn only if something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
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
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to the superclass, whose result becomes the return value.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Group ids of the context menu actions. onContextItemSelected switches on them, so every
     * value must be distinct.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK_ONLY = 12;
    private static final int MENU_GROUP_CACHE_TRACK = 13;
    private static final int MENU_GROUP_DELETE_TRACK_FROM_CACHE = 19;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_SELECT_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_CLEAR_TRACK_RESUME_INFO = 18;

    private String getTrackDescription(AudioItem item) {
        // Example: title "T", artist "A", no album and year "Y" give "T (A, Y)", while title "T"
        // with only album "B" gives "T (B)". An item whose URI is shown gets a space and the URI
        // appended. Without a title, the URI alone is used, or "" when the URI is empty, and a
        // null item leaves "". In every case the text then goes through the listening_to format
        // string.
        String trackDescription = "";
        if (item != null) {
            trackDescription = item.getTitle();
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                String artistName = item.getArtist();
                String albumName = item.getAlbum();
                String albumYear = item.getYear();
                boolean hasArtistName = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbumName = (albumName != null) && (albumName.length() > 0);
                boolean hasAlbumYear = (albumYear != null) && (albumYear.length() > 0);
                if (hasArtistName || hasAlbumName || hasAlbumYear) {
                    trackDescription += " (";
                    if (hasArtistName) {
                        trackDescription += artistName;
                        if (hasAlbumName) {
                            trackDescription += ", ";
                            trackDescription += albumName;
                        }
                        if (hasAlbumYear) {
                            trackDescription += ", ";
                            trackDescription += albumYear;
                        }
                    } else if (hasAlbumName) {
                        trackDescription += albumName;
                        if (hasAlbumYear) {
                            trackDescription += ", ";
                            trackDescription += albumYear;
                        }
                    } else if (hasAlbumYear) {
                        trackDescription += albumYear;
                    }
                    trackDescription += ")";
                }
                if (item.isUriShown()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.getUri();
                }
            } else {
                trackDescription = item.getUri();
                if ((trackDescription == null) || (trackDescription.length() <= 0)) {
                    trackDescription = "";
                } else {
                    trackDescription = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Hands the track to SetRingtoneService. It requires mounted external storage. Live streams
     * are refused, and so is the ringtone type when canSetRingtone returns false. The type must
     * be one of the three RingtoneManager types, because getRingtoneTypeName throws for any other.
     */
    private void setTrackAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range position leaves audioItem null, which ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getSource().isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the ringtone type travel as extras.
                        // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR actions
                        // of SetRingtoneService.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialogs are created once per id and then reused, with per-show content filled in by
     * onPrepareDialog. trackInfoView is stored here because onPrepareDialog and
     * onSaveInstanceState read it later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                                  null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new ProgressCancelListener(this))
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new LoadCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display. For DIALOG_TRACK_INFO it copies the trackInfo strings into the
     * view. For DIALOG_GETTING_TRACK_INFO it starts a metadata task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set and the view exists.
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // For each of artist, album, year, shoutcast and description, the heading,
                // separator line and text are shown together, or all three are hidden when the
                // value is null or empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        //restore the previous scroll position once laid out
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new ScrollToRunnable(this, scrollView));
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = pendingTrackItem;
            if(audioItem != null) {
                // There are three fetch paths. Live streams go to RemoteInfoTask with
                // MetadataResultCallback, assets go to MetadataLoadTask over an asset file
                // descriptor, and other items go to MetadataLoader by URI. infoTask holds
                // whichever task is running.
                if(audioItem.getSource().isLiveStream()) {
                    pendingTrackItem = audioItem;
                    MetadataResultCallback streamCallback = new MetadataResultCallback(this, audioItem);
                    RemoteInfoTask streamTask = new RemoteInfoTask(streamCallback);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{audioItem.getUri()});
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoResultCallback callback = new TrackInfoResultCallback(this, audioItem);
                    if(audioItem.isAsset()) {
                        MetadataLoadTask assetTask = new MetadataLoadTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = audioItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The asset path joins the playlist folder and the file name with "/".
                            // Folder "audio" and file "x.mp3" give "audio/x.mp3", while a null or
                            // empty folder gives just "x.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch(IOException e) {
                            // If the asset cannot be opened, the task and the pending item are
                            // cleared and TrackInfoUpdater is posted with the item instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoUpdater(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoader remoteTask = new MetadataLoader(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else if(handler != null) {
                // With no pending item, TrackInfoErrorNotifier is posted instead of starting a
                // task.
                handler.post(new TrackInfoErrorNotifier(this));
            }
        }
    }

    /**
     * Inflates the screen's menu and then the default menu into the same Menu, and looks up the
     * refresh item after both. The share provider's intent is built at this moment, so it
     * describes the track playing when the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent sendIntent = createShareIntent();
                    shareProvider.setShareIntent(sendIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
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
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On every display, the checked shuffle and repeat entries follow the stored preferences
        // rather than the playlist.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // SEQUENTIAL checks the off entry, and any other mode checks the on entry.
                int id = (getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playlistModeItem = shuffleModeMenu.findItem(id);
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                // An unknown repeat mode checks the off entry.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatModeMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * Derived classes should call through to the base class for it to perform
     * the default menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist. Those items are then passed to ActionBarHelper.handleMenuItem and after that
        // to the superclass, and the || chain stops at the first true.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so that updateListAdapter can
                // restore it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent sendIntent = createShareIntent();
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes through startService with the service's own stop action. Without a
                // connected service nothing is sent, but the item still counts as handled.
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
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
                    AudioService audioService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
    }

    /**
     * Perform any final cleanup before an activity is destroyed. This can
     * happen either because the activity is finishing (someone called Activity.finish on
     * it), or because the system is temporarily destroying this instance of the
     * activity to save space. You can distinguish between these two scenarios
     * with the Activity.isFinishing method.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // The blinking time label stops with the screen.
        if (progressTicker != null) {
            progressTicker.stopBlinking();
        }
        AudioService audioService = this.audioService;
        // A running metadata task is cancelled with interruption, and the pending item is dropped.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        this.audioService = null;
        // Both the image drawable and the background drawable are detached before the view
        // reference is dropped.
        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The row position plus listOffset is the playlist index, and negative indexes are
        // ignored.
        int index = listOffset + position;
        if(index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause. updateListAdapter and restoreListScroll read
        // it back.
        saveListPosition();
        retainingConfiguration = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-synced. An EXPANDED status triggers a new expansion, a
        // SAVED status starts a load with a one-day maximum age, and any other status does
        // nothing.
        if(playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus playlistStatus = Audio25672_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is only stashed here, and onResume applies it.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Called when the Activity is ready to start interacting with the user.
     * At this point the activity is at the top of the activity stack, with user
     * input going to it. Always followed by onPause().
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(savedListState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method
     * will be passed to both).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The bundle keys used here must match the ones read in onCreate and
        // onRestoreInstanceState.
        ListView listView = getListView();
        savedListState = listView.onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog is showing.
        // Otherwise no offset is stored, and onCreate reads 0.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     * Followed by onResume().
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the playback service once, with its START action. bindRequested stays true until
        // onStop, so later onStart calls do not bind again.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on any start in which cacheServiceConnected is false.
        if(!cacheServiceConnected) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, which onStop ensures by
        // unregistering it and clearing the field.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio25672$AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio25672$SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio25672$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar, the times and the buttons up to date with the service's current
        // state.
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible to the user, because
     * another activity has been resumed and is covering this one. This
     * may happen because
     * another activity comes into the foreground, or this one is being destroyed.
     * Followed either by onRestart() if
     * the activity is being re-displayed to the user, or by onDestroy()
     * if this activity is going away.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if(playlistExpandable && !Audio25672_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding clears both binding flags, so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheServiceConnected) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped. The broadcast handlers check seekBar for
        // null, and setTrackTitle looks the title view up again.
        trackTitleView = null;
        seekBar = null;
        // hideProgress also clears any pending spinner request.
        hideProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * The seek bar is looked up afresh on each call, since onStop clears the field. It is enabled
     * only while the service plays this screen's playlist, and a service with no track resets the
     * progress to 0.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int timeMillis = audioService.getPosition();
                    // -1 means the service has no value, so the bar and the label show "0:00". The
                    // duration below follows the same rule.
                    if(timeMillis != -1) {
                        seekBar.setProgress(timeMillis);
                        setCurrentTimeText(TimeFormatter.format(timeMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    timeMillis = audioService.getDuration();
                    if(timeMillis != -1) {
                        setTotalTimeText(TimeFormatter.format(timeMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressRunnable is posted 1000 ms later. The change listener
                    // and the button state are set again on every call.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Installs a playlist on the service while keeping its place. If the service holds a playlist
     * that is not identical to the screen's playlist field and is not the same playlist as
     * adoptedPlaylist, nothing changes. For the same playlist, the current index is carried over:
     * the service's index if its item still matches the service's current item, otherwise that
     * item's position in adoptedPlaylist, found by item first and then by URI. The service's
     * player state is copied, then the playlist is installed and refreshed.
     */
    void adoptPlaylist(Playlist adoptedPlaylist) {
        if((audioService != null) && (adoptedPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.isDebugEnabled();
                if(!current.isIdentical(playlist)) {
                    //see if there's a match
                    if(current.isSamePlaylist(adoptedPlaylist)) {
                        int currentIndex = current.getCurrentIndex();
                        int index;
                        // Example: the service's index is 4, but its item there is not the current
                        // item. The current item is then searched for in adoptedPlaylist, and if
                        // neither search finds it, the index is -1 and adoptedPlaylist keeps its
                        // own current index.
                        if((currentIndex == -1)
                                || !AudioItem.isSameItem(current.getItem(currentIndex),
                                                         audioService.getCurrentItem())) {
                            //search
                            AudioItem audioItem = audioService.getCurrentItem();
                            if(audioItem != null) {
                                index = adoptedPlaylist.indexOf(audioItem);
                                if(index == -1) {
                                    index = adoptedPlaylist.indexOfUri(audioItem.getUri());
                                }
                            } else {
                                index = -1;
                            }
                        } else {
                            index = currentIndex;
                        }
                        if(adoptedPlaylist.isValidIndex(index)) {
                            adoptedPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The player state is copied both when the service's playlist is identical and
                // when it matches.
                adoptedPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(adoptedPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Returns whether the given track has already been written to the audio cache.
     */
    boolean isTrackCached(String uri) {
        // False without a bound cache service or with a null or empty URI. Otherwise the file at
        // the cache service's path for that URI must exist.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String title = null;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return title;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf never returns null and instead throws
     * for an unknown stored name, so the fallback to the playlist, the service or SEQUENTIAL runs
     * only when getSharedPreferences returns null.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if(settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE",
                                                 PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(modeName);
        }
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if(audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies the mode to both playlists, then redraws the indicator and stores the mode. The
     * screen's playlist is shuffled when the mode is SHUFFLE. The service's playlist is also
     * shuffled, but only when there is no screen playlist or hasSameOrder reports that the two
     * orders differ.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
        if(playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if(playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if(audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(playlistMode);
            if((playlistMode == PlaylistMode.SHUFFLE)
                    && ((playlist == null) || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes the file before returning, and getPlaylistMode reads the stored
                // name back later.
                editor.commit();
            }
        }
        // The menu passes null and shows no toast, while the indicator box passes a message.
        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Uses the same scheme as getPlaylistMode, for REPEAT_MODE with OFF as the default.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if(settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and to the screen's playlist, then redraws the indicator and
     * stores the mode under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * A single Toast is created and reused, and later messages replace its text.
     */
    private void showToast(String toastMessage) {
        if((toastMessage != null) && (toastMessage.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * plays this screen's playlist, play otherwise. Example: a service playing another playlist
     * reports true, yet play stays visible here.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so onSaveInstanceState keeps the text even
     * while the view is missing.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    void setCurrentTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * An unknown mode falls back to the off icon, and a missing indicator view is skipped.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(repeatMode) {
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
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Uses the same pattern for shuffle: any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Both indicators follow the stored preferences.
     */
    void refreshIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Makes position the playlist's current index. When the adapter has an item there and a
     * service is connected, it gives the service this playlist and starts its play action with
     * TRACK_INDEX. The adapter row and the playlist index are taken to be the same number, and
     * getListAdapter must not return null here.
     */
    void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        if(((AudioItem)getListAdapter().getItem(position) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes the next updateSeekBar set the title from the service
            // again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it; otherwise
            // the seek bar is refreshed now.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which is set just
     * before the SAVE request, and the intent only names the file.
     */
    final void savePlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio25672_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
        Audio25672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist that carries only the id, source, stored modes and owner, and
     * places it in the manager's static slot. It then asks the manager to fill it from the four
     * resource arrays and to save it afterwards. The spinner runs until the receiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder returns null, a toast is
     * shown and the list is redrawn with the current playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio25672_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setId("Audio25672/playlist_247539_62321_25672")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if(newPlaylist != null) {
            Audio25672_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio25672_track_files);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio25672_track_titles);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio25672_track_descriptions);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio25672_track_types);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist. It then
     * restores the list position from the listIndex and listTop preferences written by
     * saveListPosition.
     */
    void updateListAdapter(ListView listView) {
        if(listView != null) {
            if(getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                                                   playlist,
                                                   R.layout.audio_list_row_audio25672));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if(settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if(pendingInitialScroll && (playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only when the service asks for auto-play, or is stopped on another
                // playlist.
                if (audioService.shouldAutoPlay() || (audioService.isStopped() && !playingPlaylist)) {
                    playTrack(0);
                }
                // The flag is cleared only after a check that had both a playlist and a service,
                // so an earlier call without a service leaves it set for a later call.
                pendingInitialScroll = false;
            }
        }
    }

    /**
     * True only while a service is connected and holds the same playlist as the screen. The
     * broadcast handlers and the prev and next buttons use it to decide whether to talk to the
     * service.
     */
    final boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to load the named playlist file with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio25672_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Forces the label visible after stopping, so blinking never leaves it hidden. Nothing happens
     * until the label has been looked up.
     */
    void stopTimeBlink() {
        if((progressTicker != null) && (timeCurrentView != null)) {
            progressTicker.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlink() {
        if(progressTicker != null) {
            progressTicker.startBlinking();
        }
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
    static void showPausedState(Audio25672 activity) {
        if((activity.progressTicker != null) && (activity.timeCurrentView != null)) {
            activity.progressTicker.startBlinking();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs updateListAdapter again, which also performs any pending start of track 0 once a
     * service is present.
     */
    static void startPendingSync(Audio25672 activity) {
        activity.updateListAdapter(activity.getListView());
    }

    /** Puts the list back at the first row and offset that the last pause stored. */
    static void restoreListScroll(Audio25672 activity) {
        // MODE_PRIVATE is 0, so this reads the same store that saveListPosition writes with
        // getPreferences(0).
        SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
        activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    static void onServiceReady(Audio25672 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        // audioService must be set when this runs, because isPlaying is called on it without a
        // null check.
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());

        // Any previous cache pass is cancelled with interruption. The new task receives the screen
        // through its audio field before execute.
        if(activity.cacheRefreshTask != null) {
            activity.cacheRefreshTask.cancel(true);
        }

        activity.cacheRefreshTask = new CacheStateUpdateTask2();
        activity.cacheRefreshTask.audio = activity;
        activity.cacheRefreshTask.execute();
    }

    /**
     * Clearing the reference makes the download and delete menu actions fall back to starting
     * AudioCacheService with intents.
     */
    static void onCacheDisconnected(Audio25672 activity) {
        activity.audioCacheService = null;
    }

    /**
     * With no pending item, onSaveInstanceState stops saving GettingTrackInfo.
     */
    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    void clearTrackInfoTask() {
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private boolean canSetRingtone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the plain-text share. When the service has a track, it uses the now-playing text in
     * the listening_to format, unless that text equals no_track, plus the item URI when it is
     * shown. Otherwise it uses the screen's current item through getTrackDescription. If all of
     * that is empty, it uses the listening_to text with the app name. Example: now-playing "X"
     * with a hidden URI shares the listening_to text for "X".
     */
    private Intent createShareIntent() {
        String trackDescription = "";
        if ((audioService != null) && audioService.hasTrack()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                    && !nowPlayingText.equals(getString(R.string.no_track))) {
                trackDescription = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && audioItem.isUriShown()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += audioItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            trackDescription = getTrackDescription(playlist.getCurrentItem());
        }
        if (trackDescription.length() == 0) {
            trackDescription = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
        return sendIntent;
    }

    private void showProgress() {
        // If the refresh item does not exist yet, the request is remembered in progressPending
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Unlike updateSeekBar, this reuses a cached bar and only returns the progress and the time
     * label to the start.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the spinner and any pending request, so a later onCreateOptionsMenu does not start
     * one.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Stores the first visible row and the pixel offset of its top. Example: row 12 scrolled 30 px
     * up stores listIndex 12 and listTop -30, which setSelectionFromTop(12, -30) restores. With a
     * playlist, it also stores the player state name and the current index, and commit writes them
     * synchronously.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
        SharedPreferences preferences = getPreferences(0);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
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

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and plays its current index, or index 0 when there is
     * no playlist. Prev and next use the service's actions only while it plays this playlist.
     * Otherwise they just move the playlist's cursor and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // The repeat box cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
                RepeatMode repeatMode = getRepeatMode();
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
