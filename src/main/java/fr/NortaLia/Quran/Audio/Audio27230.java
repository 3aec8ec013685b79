/*
 * Drives a list screen for one fixed playlist: it builds or loads a Playlist, shows it through a
 * PlaylistAdapter, and forwards play, pause, skip, download and ringtone requests as intents to
 * AudioService, AudioCacheService, SetRingtoneService and Audio27230_PlaylistManager. onStart
 * binds the two services and registers three receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters. Loading is asynchronous: loadPlaylist and expandPlaylist start the
 * manager service, whose replies come back through Audio27230$PlaylistManagerReceiver. Shuffle and
 * repeat modes live in a shared preferences file, written by setPlaylistMode and setRepeatMode and
 * read back by getPlaylistMode and getRepeatMode. Playback state arrives through
 * Audio27230$AudioServiceReceiver, and audioService and audioCacheService are tested for null
 * before most uses.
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

public class Audio27230 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so shared by every instance; the initializer is its only assignment in this class.
     */
    private static boolean continuousPlay = true;
    /**
     * Shared by every instance; onCreate asks it whether the action bar's home button should act
     * as up.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    private Audio27230$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache pass started by onServiceReady; a new pass cancels the previous one, and onStop
     * cancels and clears it.
     */
    private TrackInfoLoaderTask cacheRefreshTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, carried across recreation under
     * TrackInfoScrollY.
     */
    int trackInfoScrollY;
    /**
     * These five texts feed dialog 2; a null or empty value hides that row's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), saved as GettingTrackInfo so a
     * recreated screen knows a fetch was under way, and cleared when an asset cannot be opened or
     * the screen is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * Metadata task started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; it
     * selects the load, restart and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false; updateListAdapter clears it after its one check with both a
     * playlist and a service present.
     */
    boolean needsInitialSync;
    private boolean configChanging;
    /**
     * List scroll state, captured in onSaveInstanceState, read back in onRestoreInstanceState and
     * applied once in onResume, which then clears it.
     */
    private Parcelable listState;
    /**
     * Refresh action item, kept only when needRefreshAction held at menu creation; its action view
     * is swapped for a spinner while the manager service expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu shows
     * it then, and the flag survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether dialog 2 is showing; saved across recreation, and onCreate reloads with a zero max
     * age when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indices in the click and context-menu
     * handlers.
     */
    private int listOffset;
    /**
     * Playlist shown by the list; it can differ from the service's playlist, and isPlayingPlaylist
     * compares the two.
     */
    Playlist playlist;
    PlaylistLoadTask playlistLoader;
    /**
     * updateSeekBar looks it up again on every call, and onStop clears it.
     */
    SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime; stopTimeBlink does nothing until it has been found.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; the service receiver compares it with the no_track string,
     * and it is saved across recreation.
     */
    String statusText;
    /**
     * Playback service handle; this class only ever assigns it null, in onDestroy, so most uses
     * test it first.
     */
    AudioService audioService;
    private Audio27230$AudioServiceReceiver audioReceiver;
    boolean pendingBind;
    /**
     * Cache service handle; when null, download and delete requests go out as startService intents
     * instead.
     */
    AudioCacheService audioCacheService;
    /**
     * -1 until onCreate asks ActionBarHelper for the theme.
     */
    int themeId = -1;
    private PlayerType sourceType;
    /**
     * Created on first use by showToast and reused, so repeated mode changes update one toast.
     */
    private Toast toast;
    /**
     * With bindRequested it keeps onStart and playTrack from binding the playback service twice;
     * onStop clears both after unbinding.
     */
    boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches for the context and share menu entries; the constructor sets them all true
     * and this class assigns them nowhere else.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    boolean autoStart;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, and used to
     * post failure toasts from onPrepareDialog.
     */
    private final Handler handler;
    private int rotation;
    private ServiceConnection bindConnection;
    private Audio27230$SetRingtoneReceiver ringtoneReceiver;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the blinking of the current-time label while paused, around an
     * Audio27230BlinkRunnable bound to this screen.
     */
    ProgressTicker ticker;
    /** The blink runnable's toggle: true when its next run shows the time label. */
    boolean blinkVisible;
    /** Set while the cache service connection is bound. */
    boolean cacheBound;
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
     */
    Runnable positionUpdater;

    /**
     * Sets the defaults the field declarations do not: the stream source type, every feature
     * switch on, and the connection, ticker and position callbacks, each bound to this instance.
     */
    public Audio27230() {
        this.sourceType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.autoStart = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.bindConnection = new Audio27230ServiceConnection(this);
        this.cacheServiceConnection = new Audio27230CacheConnection(this);
        this.ticker = new ProgressTicker(new Audio27230BlinkRunnable(this));
        this.positionUpdater = new ProgressRunnable(this);
    }

    /**
     * Builds share text for one item. A non-empty title gets a parenthesized, comma-separated tail
     * of whichever of artist, album and year are non-empty, followed by the URI when the item
     * shows it; an item without a title falls back to its URI, and a null item to an empty string.
     * Example: title A, artist B, no album, year C gives "A (B, C)". The result is then passed
     * through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if(item != null) {
            text = item.getTitle();
            if(text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail is present, so a bare title
                // stays as it is.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // The URI is appended only in the titled branch; the untitled branch already uses
                // the URI as the whole text.
                if(item.isUriShown()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if(uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Hands one item to SetRingtoneService. In this order it refuses with a long toast when
     * external storage is not mounted, there is no playlist, the index gives no item, the item is
     * a live stream, or type is 1 and canSetRingtone is false. type is expected to be 1, 2 or 4;
     * any other value throws in the branches that call getRingtoneTypeName.
     */
    private void setAsRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.getSource().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
                    } else if(!this.canSetRingtone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        // The service receives the item, the playlist folder and the type; the
                        // screen listens for its RINGTONE_SET and ERROR broadcasts through
                        // Audio27230$SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        serviceIntent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
        }

    }

    /**
     * Starts the manager's LOAD action for the playlist file with maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. Callers pass one day (86400000 ms) or zero. The reply is handled by
     * Audio27230$PlaylistManagerReceiver, which calls expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.action.LOAD", null, this, Audio27230_PlaylistManager.class);
        serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio27230_playlist.json");
        serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use and swapping the playlist
     * into it afterwards, then restores the scroll position stored by savePlaylistPosition. A null
     * listView skips all of this, including the initial sync.
     */
    void updateListAdapter(ListView listView) {
        if(listView != null) {
            if(this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio27230));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) is this activity's private preferences file, separate from the
            // shared file that holds the modes.
            SharedPreferences settings = this.getPreferences(0);
            if(settings != null) {
                // Row index and pixel offset as stored by savePlaylistPosition; both default to 0,
                // the top of the list.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }

            // Runs once, after the first playlist is shown while the service is known. Because &&
            // binds tighter than ||, an auto-play request always starts track 0, while a stopped
            // service does so only if it holds a different playlist.
            if(this.needsInitialSync && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.shouldAutoPlay() || this.audioService.isStopped() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.needsInitialSync = false;
            }
        }

    }

    /**
     * Only SHUFFLE shows the indicator on; every other mode shows it off.
     */
    private void updatePlaylistModeIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }

    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, stores it and updates
     * the indicator. On SHUFFLE the screen's list is shuffled first; the service's list is then
     * shuffled only when its order differs from the screen's, so a list already in the screen's
     * new order is not shuffled a second time. Without a screen playlist the service's list is
     * always shuffled.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                boolean shuffle = true;
                if(this.playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }

                if(shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updatePlaylistModeIndicator(mode);
        // Stored under PLAYLIST_MODE in the shared file that getPlaylistMode reads; commit writes
        // before returning.
        SharedPreferences settings = this.getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only taps on the indicator boxes show a toast.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }

    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, except that the mode is set on the
     * service itself rather than on the service's playlist, and no reordering is involved.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Ignores null or empty messages; the toast is created once with a short duration and then
     * only gets new text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when playing is true and the
     * service holds this screen's playlist, so playback of another list leaves play showing.
     * Buttons are looked up lazily, and a missing one is skipped.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if(playing && this.isPlayingPlaylist()) {
            showPause = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Whether the track at this URI has already been downloaded to the cache.
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Starts playback of the row at index: marks it current, gives the service the screen's
     * playlist and sends the play action with the index. The item is read through the list
     * adapter, so the adapter must already be set; with no item or no service nothing is sent,
     * though the index was already set. When not yet bound it binds with the same intent,
     * otherwise it refreshes the seek bar.
     */
    void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Dropping the cached title view makes the next updateSeekBar reset the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE.
                this.bindService(serviceIntent, this.bindConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. If the service
     * has no playlist, loaded is handed over as is. If the service's list is not identical to
     * this.playlist and not the same playlist as loaded, the method returns without changing
     * anything. Otherwise loaded takes the service's current index and player state before
     * replacing the service's playlist.
     */
    void syncServicePlaylist(Playlist loaded) {
        if(this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isDebugEnabled();
                int p;
                if(!servicePlaylist.isIdentical(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service's own index is kept while it still points at the item the
                    // service reports as current.
                    p = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but item 4 is not its current item; the
                    // current item is searched in loaded, say found at 7, and 7 becomes loaded's
                    // current index. The URI search is the second try when the item search gives
                    // -1.
                    if(p == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(p), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            p = loaded.indexOf(item);
                            if(p == -1) {
                                p = loaded.indexOfUri(item.getUri());
                            }
                        } else {
                            p = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves loaded's current index as it was.
                    if(loaded.isValidIndex(p)) {
                        loaded.setCurrentIndex(p);
                    }
                }

                // Runs for identical lists too, where the index step was skipped.
                loaded.setPlayerState(this.audioService.getState());
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.refresh();
        }

    }

    private void setTotalTime(String time) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }

    }

    /**
     * Maps the ringtone types 1, 2 and 4 to their display names and throws
     * IllegalArgumentException for anything else.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    void setCurrentTime(String time) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches
     * onSaveInstanceState and the receiver's comparisons.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Starts a fresh expansion: builds a playlist with the fixed id, the stored modes and this
     * class as owner, without calling setTracks, publishes it as the manager's current playlist,
     * and sends the resource arrays for files, titles, descriptions and types with a request to
     * save afterwards. The spinner shown here is hidden on PLAYLIST_EXPANDED or on an ERROR with
     * ERROR_EXPANDING status. If the builder returns null, a toast appears and the list is redrawn
     * from this.playlist.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio27230_PlaylistManager.class);
        Playlist expanded = (new PlaylistBuilder(this)).setId("Audio27230/playlist_247539_62321_27230").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if(expanded != null) {
            Audio27230_PlaylistManager.setCurrentPlaylist(expanded);
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio27230_track_files);
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio27230_track_titles);
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio27230_track_descriptions);
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio27230_track_types);
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio27230_playlist.json");
            serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(serviceIntent);
            this.showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            this.updateListAdapter(this.getListView());
        }

    }

    /**
     * Reads REPEAT_MODE from the shared file, defaulting to OFF. Enum valueOf never returns null
     * and throws on an unknown name, so the playlist and service fallbacks below are reached only
     * when the preferences object is null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if(settings != null) {
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if(settings != null) {
            mode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Records the first visible row and its pixel offset so updateListAdapter can restore the
     * scroll; for example, row 12 scrolled 30 px above the top gives index 12 and top -30. A list
     * without children records top 0. With a playlist, its player state and current index are
     * written too.
     */
    private void savePlaylistPosition() {
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        int top = v == null?0:v.getTop();
        SharedPreferences settings = this.getPreferences(0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * Compares with isSamePlaylist, not by reference; onClick uses it to choose between driving
     * the service and moving the screen's own cursor.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The label is forced visible because blinking may have stopped while it was hidden.
     */
    void stopTimeBlink() {
        if(this.ticker != null && this.timeCurrentView != null) {
            this.ticker.stopBlinking();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * False only when a TelephonyManager exists and reports phone type 0, PHONE_TYPE_NONE; a
     * missing manager counts as able.
     */
    private boolean canSetRingtone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. With a loaded track it uses the service's
     * now-playing text, unless that is the no_track placeholder, plus the URI when the item shows
     * it. Without one it describes the screen's current item. If the text is still empty, it falls
     * back to listening_to with the app name.
     */
    private Intent createShareIntent() {
        String shareText = "";
        Intent shareIntent = null;
        if(this.audioService != null && this.audioService.hasTrack()) {
            String trackName = this.audioService.getNowPlayingText();
            if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                shareText = this.getString(R.string.listening_to, new Object[]{trackName});
            }

            AudioItem trackInfo = this.audioService.getCurrentItem();
            if(trackInfo != null && trackInfo.isUriShown()) {
                if(shareText.length() > 0) {
                    shareText = shareText + " ";
                }

                shareText = shareText + trackInfo.getUri();
            }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.describeTrack(this.playlist.getCurrentItem());
        }

        if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getAppName(this, this.themeId)});
        }

        shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        return shareIntent;
    }

    /**
     * Swaps the refresh item for an indeterminate spinner, or, before the options menu exists,
     * sets progressPending so onCreateOptionsMenu can do it later.
     */
    private void showProgressIndicator() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Also clears progressPending, so a spinner requested before the menu existed is not shown
     * after the work has ended.
     */
    final void hideProgressIndicator() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.progressPending = false;
    }

    /**
     * Brings the seek bar and time labels in line with the service. The bar is enabled only while
     * the service plays this screen's playlist. Then max is the duration, progress and current
     * time come from the position, where -1 shows 0:00, and the total time comes from the
     * duration. While playing it posts positionUpdater one second ahead, and each call installs a
     * new seek listener and updates the play/pause buttons.
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.positionUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new Audio27230SeekBarListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Publishes this.playlist as the manager's current playlist before starting SAVE, because the
     * intent carries only the file name.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.action.SAVE", null, this, Audio27230_PlaylistManager.class);
        serviceIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio27230_playlist.json");
        Audio27230_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    void startTimeBlink() {
        if(this.ticker != null) {
            this.ticker.startBlinking();
        }

    }

    /** The screen's auto-play request, handed to AudioService.setAutoResume on connect. */
    static boolean isContinuousPlay() {
        return continuousPlay;
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    static void onServiceReady(Audio27230 activity) {
        // activity.audioService must be non-null here; isPlaying is called without a check.
        activity.refreshModeIndicators();
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        // Cancelling the previous pass first leaves only the newest pass in cacheRefreshTask.
        if(activity.cacheRefreshTask != null) {
            activity.cacheRefreshTask.cancel(true);
        }

        activity.cacheRefreshTask = new TrackInfoLoaderTask();
        activity.cacheRefreshTask.owner = activity;
        activity.cacheRefreshTask.execute();
    }

    void refreshModeIndicators() {
        PlaylistMode mode = this.getPlaylistMode();
        this.updatePlaylistModeIndicator(mode);
        RepeatMode repeatMode = this.getRepeatMode();
        this.updateRepeatIndicator(repeatMode);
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
     * Dispatches the control buttons and indicator boxes by view id. Play gives the service the
     * screen's playlist and current index, or 0 without a playlist; pause and stop go straight to
     * the service. Prev and next drive the service only while it plays this screen's playlist;
     * otherwise they move the screen's own cursor and redraw the list without playing anything.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            Intent serviceIntent;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The service gets the screen's playlist before the play intent, so play
                    // starts this list even when the service held another.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    serviceIntent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.indicator_shuffle_box) {
                // Toggles shuffle; any mode other than SEQUENTIAL is treated as on and turned off.
                if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The item id holds the row's list position and the group id selects the action; adding
     * listOffset turns the position into a playlist index. An id of -1 and unknown groups go to
     * the superclass; any known group counts as handled even when a guard inside skipped the work.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int p = item.getItemId();
        if(p != -1) {
            p += this.listOffset;
            switch(item.getGroupId()) {
                // Groups 1 to 3 set the item as ringtone, notification or alarm sound (types 1, 2
                // and 4), each behind its feature switch.
                case 1:
                    if(this.ringtoneEnabled) {
                        this.setAsRingtone(p, 1);
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        this.setAsRingtone(p, 2);
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        this.setAsRingtone(p, 4);
                    }
                    break;
                // Shares one row's description, falling back to the app name when describeTrack
                // gives an empty string.
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(p);
                            if(item1 != null) {
                                String shareText = this.describeTrack(item1);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getAppName(this, this.themeId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens dialog 3, whose onPrepareDialog starts the metadata
                // fetch for trackInfoItem.
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(p);
                        if(audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item and differ only in the
                // auto-play flag; without the bound cache service the request goes out as a
                // DOWNLOAD intent.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(p);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            boolean autoPlay = true;
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, autoPlay);
                            } else {
                                Intent serviceIntent2 = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent2.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                serviceIntent2.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", autoPlay);
                                this.startService(serviceIntent2);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(p);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            boolean autoPlay1 = false;
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, autoPlay1);
                            } else {
                                Intent serviceIntent4 = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent4.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                serviceIntent4.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", autoPlay1);
                                this.startService(serviceIntent4);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(p);
                        if(item2 != null) {
                            this.audioCacheService.cancelDownload(item2.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both start playing the row.
                case 14:
                    this.playTrack(p);
                    break;
                case 15:
                    this.playTrack(p);
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(p)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        Intent serviceIntent5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent5);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(p)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        Intent serviceIntent6 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent6);
                    }
                    break;
                // Rewinds a row to the start: the playing row is also seeked to 0 in the service,
                // and the cache's stored position for the URI is reset when the cache service is
                // bound. The list is redrawn only if one of these happened.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(p);
                        boolean listChanged = false;
                        if(playing) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(p), 0);
                            }

                            listChanged = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(p), 0);
                            listChanged = true;
                        }

                        if(listChanged) {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound cache service or through a
                // DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(p);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent serviceIntent9 = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent9.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", audioItem.getUri());
                                this.startService(serviceIntent9);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen: inflates the controls into the ViewStub, wires the buttons and
     * indicators, applies the theme and restores dialog and progress state from the bundle. With
     * no manager load or expansion running, an expandable playlist is loaded from file and a plain
     * one is built from the resource arrays and shown at once. With one running, the receiver
     * delivers its result later and the spinner returns for an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        ViewStub seekStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(seekStub != null) {
            seekStub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(-1), View.NO_ID, keeps the inflated layout's own root id.
            seekStub.setInflatedId(-1);
            View inflated = seekStub.inflate();
            if(inflated == null) {
                seekStub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView)inflated.findViewById(R.id.track_title);
                if(title != null) {
                    // If ColorParser.parse throws IllegalArgumentException, the title keeps its
                    // default color.
                    try {
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicator = this.findViewById(R.id.indicator_shuffle_box);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        View repeatIndicator = this.findViewById(R.id.indicator_repeat_box);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        if(this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.audio27230_background_image);
        }

        boolean showTrackInfo = false;
        // Recreation restores the track-info texts, the status text and the progress flags;
        // showTrackInfo also counts a fetch still running, shown by a saved GettingTrackInfo item.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = this.showingTrackInfo || this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsInitialSync = false;
        if(!Audio27230_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio27230_track_types, R.array.Audio27230_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; when track info was showing or being fetched, the max
                // age is 0.
                this.loadPlaylist(!this.showingTrackInfo && !showTrackInfo?86400000L:0L);
            } else {
                this.playlist = (new PlaylistBuilder(this)).setId("Audio27230/playlist_247539_62321_27230").setTracks(this, R.array.Audio27230_track_files, R.array.Audio27230_track_titles, R.array.Audio27230_track_descriptions, R.array.Audio27230_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.updateListAdapter(listView);
            }
        } else {
            // A new screen (no bundle) while the manager is busy still decides whether the refresh
            // action is needed; a recreated one took both flags from the bundle.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio27230_track_types, R.array.Audio27230_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio27230_PlaylistManager.isExpanding(this)) {
                this.showProgressIndicator();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        ActivityTracker.onCreate(this);
        ActivityHelper.setup(this);
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

    }

    /**
     * Adds the entries for one row: track info when the row has an item, then ringtone,
     * notification, alarm and share by feature switch, the ringtone entry also needing
     * canSetRingtone. Each entry's id is the raw list position, and onContextItemSelected adds
     * listOffset again. Rows outside the playlist get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int pos = info.position + this.listOffset;
        if(this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if(item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.canSetRingtone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dialog 0 is the about box, 2 the track-info view that onPrepareDialog fills, and 3 an
     * indeterminate progress dialog with a cancel listener, shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog;
        switch(id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener2(this)).setOnCancelListener(new TrackInfoCancelListener2(this)).create();
                break;
            case 3:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(this.getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new Audio27230LoadCancelListener(this));
                dialog = prog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    /**
     * Inflates the audio menu, then the default one. The share provider gets a share intent built
     * now, from the track known at menu creation. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier through progressPending is shown
     * on it at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        ShareActionProvider shareProvider;
        if(this.shareMenuEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if(shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(this.createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showProgressIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the info fetch and drops the service handle, the pending info item and the
     * background image's drawables, so the destroyed screen holds none of them.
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
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    /**
     * Tapping a row plays it; a negative index after the offset is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int p = position + this.listOffset;
        if(p >= 0) {
            this.playTrack(p);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the scroll position before expanding, because the expansion redraws the list
     * through updateListAdapter. Shuffle items leave consumed false, and repeat items count as
     * consumed only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch(item.getItemId()) {
            case R.id.stop:
                if(this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }

                consumed = true;
                break;
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                consumed = true;
                break;
            case R.id.share:
                this.startActivity(this.createShareIntent());
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                if(this.playlist != null) {
                    AudioService service = this.audioService;
                }

                Toast.makeText(this, R.string.no_current_track, 1).show();
                consumed = true;
        }

        // Short-circuit: ActionBarHelper and then the superclass see the item only when the switch
        // above did not consume it.
        return consumed || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so updateListAdapter can restore it when the
     * list is redrawn.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        this.savePlaylistPosition();
        this.configChanging = false;
    }

    /**
     * Runs before each showing of a dialog. For dialog 2 it fills the track-info view: the title
     * falls back to track_has_no_title, and artist, album, year, shoutcast and description each
     * show their heading, divider and text only when non-empty. For dialog 3 it starts the info
     * fetch for trackInfoItem: a live stream through RemoteInfoTask, an asset through
     * MetadataLoadTask on an opened asset file, anything else through MetadataLoader on its URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View desctriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View desctriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView desctriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(desctriptionHeading != null) {
                        desctriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(desctriptionLine != null) {
                        desctriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(desctriptionText != null) {
                        desctriptionText.setText(this.trackInfoDescription);
                        desctriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                        }
                    }
                } else {
                    if(desctriptionHeading != null) {
                        desctriptionHeading.setVisibility(View.GONE);
                    }

                    if(desctriptionLine != null) {
                        desctriptionLine.setVisibility(View.GONE);
                    }

                    if(desctriptionText != null) {
                        desctriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.getSource().isLiveStream()) {
                    this.trackInfoItem = item;
                    Audio27230StreamInfoCallback callback2 = new Audio27230StreamInfoCallback(this, item);
                    RemoteInfoTask loader = new RemoteInfoTask(callback2);
                    this.infoTask = loader;
                    loader.execute(new String[]{item.getUri()});
                } else {
                    this.trackInfoItem = item;
                    ItemInfoCallback callback = new ItemInfoCallback(this, item);
                    if(item.isAsset()) {
                        MetadataLoadTask asset = new MetadataLoadTask(callback);
                        this.infoTask = asset;

                        try {
                            String path = item.getUri();
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                            String localDirectory = this.playlist != null ? this.playlist.getFolder() : null;
                            if(localDirectory != null && !"".equals(localDirectory)) {
                                path = localDirectory + "/" + path;
                            }

                            asset.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new InfoFailureRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataLoader remote = new MetadataLoader(callback);
                        this.infoTask = remote;
                        remote.execute(new String[]{item.getUri()});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio27230ErrorToastRunnable(this));
            }
        }

    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                MenuItem subItem = subMenu.findItem(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int id;
                switch(repeatMode) {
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
                }

                MenuItem subItem1 = subMenu.findItem(id);
                if(subItem1 != null) {
                    subItem1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, reads the manager's status: after EXPANDED it expands again,
     * after SAVED it reloads the file with a one-day max age, and any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio27230_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept in listState, which onResume applies to the list view and clears.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        this.configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending info item, the dialog's scroll offset and texts,
     * the progress and refresh flags and the status text; onCreate and onRestoreInstanceState read
     * back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless it is bound or a bind is under way, binds the cache
     * service unless bound, registers the three receivers once each and refreshes the seek bar.
     * The receivers are registered only from here to onStop, so the updateSeekBar call at the end
     * brings the screen up to date after a stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.updateTheme(this.getSupportActionBar(), this.themeId);
        this.sourceType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START intent carries player type 0, the same value the play button sends.
            Intent bindIntent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.bindConnection, 1);
        }

        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio27230$AudioServiceReceiver(this);
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio27230$SetRingtoneReceiver(this);
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio27230$PlaylistManagerReceiver(this);
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services and resets the bind flags so the next onStart binds again,
     * unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio27230_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.bindConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Both views are looked up again on the next use, after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgressIndicator();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}
