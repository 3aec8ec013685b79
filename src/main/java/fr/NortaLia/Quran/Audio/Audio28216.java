/*
 * Shows one fixed playlist of tracks as a list, with play, pause, previous, next, shuffle and
 * repeat controls, a per-row context menu, and a track-info dialog. The playlist is either built
 * directly from resource arrays or, when expandable, loaded, expanded and saved as JSON by
 * Audio28216_PlaylistManager, which answers with broadcasts. Playback commands are intents sent to
 * the bound AudioService, and updateSeekBar polls that service while it plays this playlist.
 * Shuffle and repeat modes live in one SharedPreferences file that every getter reads. The scroll
 * position lives in the activity's own preferences, written on pause and read back by refreshList.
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
 * List screen for one fixed playlist. Playback runs in the bound AudioService. Loading and
 * expansion go through Audio28216_PlaylistManager, and results come back as broadcasts. The
 * receivers and the service binding are set up in onStart and torn down in onStop.
 */
public class Audio28216 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Private and static, and only read in this class, so every instance reports true from both
     * isContinuousPlay and getContinuousPlay.
     */
    private static boolean continuousPlay = true;
    /**
     * One helper for all instances; onCreate asks it whether the action bar shows home-as-up for
     * the "classic" style.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * Stays -1 until onCreate resolves the theme through ActionBarHelper. The share fallbacks and
     * onStart also use it to look up the app name and theme.
     */
    int themeId = -1;
    /**
     * Added to a row position to get a playlist index in onContextItemSelected,
     * onCreateContextMenu and onListItemClick. This class never assigns it, so it stays 0 and a
     * row position equals its playlist index.
     */
    private int listOffset;
    private ImageView backgroundImage;
    /**
     * Parcelled ListView state, written in onSaveInstanceState and read in onRestoreInstanceState;
     * onResume is what applies it to the list.
     */
    private Parcelable listState;
    /**
     * Root view of the inflated track-info layout, created by onCreateDialog(2). onPrepareDialog
     * fills its children and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Current-time label. It is package-visible so showPausedState can make it visible when the
     * ticker starts blinking.
     */
    TextView blinkView;
    private TextView timeTotal;
    /**
     * Found lazily in onCreate and in updatePlayPauseButtons. Exactly one of the play and pause
     * buttons is visible after each update.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Its maximum is the duration the service reports, so progress values use the same unit as the
     * service's getPosition.
     */
    SeekBar progressBar;

    /**
     * Track whose info is being fetched. The info action of the context menu sets it, it is saved
     * as GettingTrackInfo so a recreated activity fetches again, and it is cleared when an asset
     * fetch fails.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track-info dialog (id 2) should be shown. It is restored from
     * ShowingTrackInfo and gates both the filling of the dialog and the saving of its scroll
     * offset.
     */
    boolean infoDialogVisible;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This field and the five after it hold the track-info dialog text. Each is saved and restored
     * with the instance state so the dialog can be rebuilt after recreation.
     */
    String itemTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String metadataText;
    String itemSummary;
    /**
     * Vertical scroll offset of the info dialog, saved as TrackInfoScrollY. resetTrackInfoScroll
     * sets it back to 0.
     */
    int scrollPosition;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and restored in onCreate.
     */
    String statusText;
    /**
     * Null until onCreate builds a fixed list or the manager delivers one. Almost every method
     * checks it for null before use.
     */
    Playlist playlist;
    /**
     * These five flags start true and are only read in this class. Each one gates both adding a
     * menu entry and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Null until the audio connection supplies the service, and cleared in onDestroy. Every
     * command path checks it first, because the play, pause, stop, previous and next intents take
     * their actions and target class from it.
     */
    AudioService audioService;
    /**
     * serviceBound is true only while connected. bindRequested stops a second bindService while a
     * connection is still pending. onStop clears both together, so onStart can bind again.
     */
    boolean serviceBound = false;
    /**
     * Set just before every bindService call, in onStart and in playTrack, and cleared only in
     * onStop together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Null while unbound; onCacheDisconnected clears it. Without it, downloads and deletions fall
     * back to intents to AudioCacheService, cancel does nothing, and isCached returns false.
     */
    AudioCacheService cacheService;
    /**
     * Checked in onStart before binding the cache service and cleared in onStop after unbinding.
     */
    boolean cacheBound;
    private Audio28216$AudioServiceReceiver audioServiceReceiver;
    private Audio28216$SetRingtoneReceiver setRingtoneReceiver;
    private Audio28216$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the track arrays describe a list that must be expanded. It decides between loading
     * JSON and building directly from the arrays, and whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Refresh action of the options menu. It is null before onCreateOptionsMenu runs, and also
     * null when the menu drops the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request that is waiting for refreshItem to exist. It is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action. It is set together with
     * playlistExpandable and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * onCreate resets this to false. refreshList clears it after making its auto-play decision, so
     * that decision runs at most once per sync.
     */
    boolean pendingRestore;
    PlaylistLoadTask pendingCacheTask;

    /**
     * The single Toast reused by showToast. Error messages elsewhere create their own Toast each
     * time.
     */
    private Toast toast = null;
    /**
     * Cache-state pass started on each bind by onBindFinished. It is cancelled before a new pass
     * starts and again in onStop.
     */
    private CacheRefreshTask6 cacheRefreshTask;
    boolean blinkVisible = false;
    /**
     * Metadata fetch for the info dialog, either a RemoteInfoTask, a MetadataLoadTask or a
     * MetadataLoader depending on the item. onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created when the activity is constructed, so it posts to the main thread. onPrepareDialog
     * uses it to run the info follow-ups after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Both connection objects live as long as the activity, so unbindService in onStop receives
     * the same object that was passed to bindService.
     */
    private ServiceConnection audioConnection = new Audio28216ServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio28216CacheServiceConnection(this);

    /**
     * Builds the "listening to" text: the title, then album, artist and year in parentheses,
     * joined by ", " with empty parts skipped. A shareable URI is appended after a space. Example:
     * title "T", no album, artist "A", year "Y" gives "T (A, Y)". With no title, only the URI is
     * used. A null item formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if(item != null) {
            // A non-empty title starts the text. Without one, the else branch below uses the URI
            // alone.
            description = item.getTitle();

            if(description != null && description.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only if at least one of the three fields is non-empty,
                // so a title alone never gets "()".
                if(hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    // Album comes first, then artist and year, each preceded by ", " only when
                    // something comes before it. For example, album "B" and artist "A" with no
                    // year give "T (B, A)".
                    if(hasAlbum) {
                        description += album;

                        if(hasArtist) {
                            description += ", " + artist;
                        }

                        if(hasYear) {
                            description += ", " + year;
                        }
                    } else if(hasArtist) {
                        description += artist;

                        if(hasYear) {
                            description += ", " + year;
                        }
                    } else if(hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // The URI is appended only when the item allows it to be shown; otherwise the text
                // stops at the closing parenthesis or at the title.
                if(item.isUriShown()) {
                    if(description.length() > 0) {
                        description += " ";
                    }

                    description += item.getUri();
                }
            } else {
                // With no title, the whole description is the URI. A null or empty URI leaves an
                // empty string, which is still wrapped below.
                description = item.getUri();
                
                if(description == null || description.length() == 0) {
                    description = "";
                } else {
                    description = item.getUri();
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when the description is
        // empty.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Needs mounted external storage. Live streams are refused, and the ringtone type is refused
     * on devices without telephony. Everything else is handed to SetRingtoneService, whose result
     * comes back to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Storage is checked before anything else, so a missing card is reported even when no
        // playlist is loaded.
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if(playlist != null) {
                AudioItem item = null;

                // An out-of-range position leaves item null, which shows the could-not-get-item
                // message instead of throwing.
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null) {
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio28216.this, SetRingtoneService.class);

                        // The item, the playlist folder and the type all travel as extras. Their
                        // keys must match the keys SetRingtoneService reads.
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved JSON file. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The explicit component plus the LOAD action lets the manager tell this request apart
        // from EXPAND and SAVE, which use the same class.
        final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.action.LOAD", null, Audio28216.this, Audio28216_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio28216_playlist.json");
        // Callers pass either 86400000 (one day) or 0, which limits how old the saved JSON may be
        // for the manager to accept it.
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the ListView keeps the
     * same adapter across reloads. It then restores the scroll position written by
     * saveListPosition.
     */
    void refreshList(final ListView listView) {
        if (listView != null) {
            // The first call creates the adapter with the row layout; every later call only swaps
            // the playlist into it.
            if (getListAdapter() == null) {
                final PlaylistAdapter adapter =
                        new PlaylistAdapter(Audio28216.this, playlist, R.layout.audio_list_row_audio28216);

                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // These are the values saveListPosition wrote. For example, index 5 with top -12
                // puts row 5 at the top, scrolled 12 pixels up.
                final int index = prefs.getInt("listIndex", 0);
                final int top = prefs.getInt("listTop", 0);
                // The index is the first visible row, and the top value is that row's pixel
                // offset. Both default to 0 if nothing was saved yet.
                getListView().setSelectionFromTop(index, top);
            }

            // Both the playlist and a bound service are needed. If either is missing,
            // pendingRestore stays set and a later call makes the decision.
            if (pendingRestore && playlist != null && audioService != null) {
                // Compared through isSamePlaylist, the same test that isPlayingPlaylist uses.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts the first track only if the service asks for auto-play, or if it is idle
                // and holding a different playlist. This avoids restarting audio from this same
                // list.
                if (audioService.shouldAutoPlay() || (audioService.isStopped() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }

                pendingRestore = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the "on" icon; every other mode shows "off". The mode must not be null,
     * because the switch reads it.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (mode) {
                case SHUFFLE:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, then persists it under
     * PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        // The local list is shuffled first, so the service copy can be compared against the new
        // order below.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        
        // The service copy is updated separately because the service may hold a different Playlist
        // object than this screen.
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);

            if(mode == PlaylistMode.SHUFFLE) {
                // The service copy is reshuffled only when its order differs from the freshly
                // shuffled local one, or when there is no local list. When both share an order, it
                // is shuffled only once.
                if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(mode);

        // add the preference
        final SharedPreferences appPreferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);

        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                // Stored as the enum name because getShuffleMode parses it with valueOf. Renaming
                // an enum constant breaks values saved earlier.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }

        // Menu callers pass null, so a mode change from the menu shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS get their own icons; OFF and any other value show the "off" icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

        if(image != null) {
            switch (mode) {
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service first, then the local playlist, then the
     * indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Unlike shuffle, repeat is set on the service itself and not on its playlist copy.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.setRepeatMode(mode);
        }
        
        updateRepeatIndicator(mode);

        // add the preference
        final SharedPreferences appPreferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);

        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                // Stored as the enum name for getRepeatMode's valueOf, and committed synchronously
                // as in setShuffleMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid toggles replace its text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, which is what lets menu actions change a mode
        // silently.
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
     * The pause button is shown only when the service is playing and its playlist has the same
     * source as this one. If another playlist is playing, this screen still offers play.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // The caller supplies the playing state. This method adds the same-playlist check, so if
        // another list is playing, this screen shows play.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local cursor before handing the playlist to the service, so the service starts from
     * this index. The index must be valid for the list adapter.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves before the service sees the list, so the service's playlist already
            // points at trackIndex.
            playlist.setCurrentIndex(trackIndex);
        }

        // Requires the list adapter, which refreshList creates. A null item here stops before any
        // service call.
        final AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);

        if (item != null && audioService != null) {
            // The service gets this playlist, refreshes, and has auto-resume turned off before the
            // play intent names the track.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            // The action string and the target class both come from the service, so this works
            // with whichever service class is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Cleared so the next updateSeekBar looks the view up again and refreshes the title
            // from the service.
            trackTitleView = null;

            // When not yet bound, the play intent is reused for binding, and bindRequested blocks
            // the bind in onStart.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Finds the total-time label lazily. Callers pass TimeFormatter output, or "0:00" when the
     * duration is unknown.
     */
    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }

        if(timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Accepts only the three RingtoneManager types that the context menu produces. Any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    /**
     * Writes into the current-time label, which is found lazily like the other labels.
     */
    void setCurrentTime(String time) {
        if (blinkView == null) {
            blinkView = (TextView)findViewById(R.id.time_current);
        }

        if(blinkView != null) {
            blinkView.setText(time);
        }
    }

    /**
     * Also stores the text in statusText, so onSaveInstanceState can restore the title after
     * recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with the current modes and registers it with the manager. The
     * manager then fills it from the resource arrays and saves it to the JSON file. The spinner
     * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio28216_PlaylistManager.class);
        // The shell carries the id, source, current modes and owner but no tracks. The array
        // resource ids added below tell the manager where the tracks come from.
        Playlist pl = new PlaylistBuilder(this)
                    .setId("Audio28216/playlist_247539_62321_28216")
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(this.getClass().getName())
                    .build();
        
        if (pl != null) {
            // The shell is handed over statically before the intent starts the manager, so it is
            // in place when EXPAND is handled.
            Audio28216_PlaylistManager.setCurrentPlaylist(pl);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28216_track_files);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28216_track_titles);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28216_track_descriptions);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28216_track_types);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio28216_playlist.json");
            // The manager saves the result to the same file name that loadPlaylist reads.
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            // The spinner appears now, or is kept pending until the options menu exists.
            showRefreshProgress();
        } else {
            // If no shell could be built, the existing list is redrawn unchanged.
            Toast.makeText(Audio28216.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The stored preference wins. valueOf never returns null, so the fallbacks below are reached
     * only when getSharedPreferences yields null. An unknown stored name throws
     * IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences appPreferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);

        if (appPreferences != null) {
            // OFF is the default when nothing has been stored yet.
            mode = RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if(playlist != null) {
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
     * Follows the same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        final SharedPreferences appPreferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);

        if (appPreferences != null) {
            // SEQUENTIAL is the default when nothing has been stored yet.
            mode = PlaylistMode.valueOf(appPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if(playlist != null) {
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
     * Records the first visible row and its pixel offset. The offset is 0 when the list has no
     * children. Player state and current track are stored only when a playlist exists.
     */
    private void saveListPosition() {
        final ListView listView = getListView();
        // For example, when the first visible row is 5 and its view sits at -12, this stores 5 and
        // -12.
        int index = listView.getFirstVisiblePosition();
        View topView = listView.getChildAt(0);
        int top = (topView == null ? 0 : topView.getTop());

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // playerState and currentTrack are written only when a playlist exists;
                // refreshList reads back only listIndex and listTop.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Committed synchronously, so a refreshList straight after, as after a refresh,
                // reads the new values.
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's list counts as the
     * same through isSamePlaylist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false while the cache service is unbound, even if the file is present on disk.
     */
    boolean isCached(String uri) {
        // The cache service maps the URI to a local path, and the result is whether that file
        // exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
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
    static void showPausedState(Audio28216 activity) {
        // Does nothing until the current-time label has been found, for example by setCurrentTime.
        if (activity.progressTicker != null && activity.blinkView != null) {
            activity.progressTicker.startBlinking();
            activity.blinkView.setVisibility(View.VISIBLE);
        }
    }

    static void restoreSelection(Audio28216 activity) {
        // Runs refreshList again, which now sees the bound service and can make the pending
        // auto-play decision.
        activity.refreshList(activity.getListView());
    }

    /** Puts the list back at the first row and offset that saveListPosition stored. */
    static void restoreScroll(Audio28216 activity) {
        SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
        activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    static void onBindFinished(Audio28216 activity) {
        // Both indicators reflect the stored preferences, not the service's own modes.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        // audioService must already be set when this runs, because isPlaying is called on it
        // directly.
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());

        // An earlier pass is cancelled first, so only one cache refresh runs at a time.
        if (activity.cacheRefreshTask != null) {
            activity.cacheRefreshTask.cancel(true);
        }

        // The activity is assigned before execute, so the task can reach this screen when it runs.
        activity.cacheRefreshTask = new CacheRefreshTask6();
        activity.cacheRefreshTask.activity = activity;
        activity.cacheRefreshTask.execute();
    }

    static void onCacheDisconnected(Audio28216 activity) {
        // From now on, isCached returns false and cache actions fall back to intents.
        activity.cacheService = null;
    }

    static void clearTrackInfoItem(Audio28216 activity) {
        // Clearing it means the pending info fetch is neither saved nor restarted after
        // recreation.
        activity.trackInfoItem = null;
    }

    static void clearTrackInfoTask(Audio28216 activity) {
        // Called once a fetch has ended; onDestroy then has nothing to cancel.
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio28216 activity) {
        // The next info dialog opens at the top.
        activity.scrollPosition = 0;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE is treated
     * as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example, a device whose phone type is PHONE_TYPE_NONE returns false, and the
        // ringtone entry is left out of the context menu.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks the share text in order. First: the service's now-playing text (unless it is the
     * no_track text) plus a shareable URI. Then: the local current item. Last: the screen title.
     */
    private Intent createShareIntent() {
        String shareMessage = "";

        // Uses the service whenever it has a track loaded, even if that track belongs to another
        // playlist.
        if (audioService != null && audioService.hasTrack()) {
            // The now-playing text comes from the service, not from describeItem, so its format is
            // the service's.
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                shareMessage = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.isUriShown()) {
                if (shareMessage.length() > 0) {
                    shareMessage += " ";
                }

                shareMessage += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareMessage = describeItem(item);
        }

        if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }

        // A plain-text ACTION_SEND that carries the message as EXTRA_TEXT; onCreateOptionsMenu and
        // the share action both use it.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        return shareIntent;
    }

    /**
     * Before the options menu exists, refreshItem is null. The request is then kept in progressPending,
     * and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            // The refresh item's action view is replaced by the indeterminate progress layout.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears any pending request, so a later onCreateOptionsMenu does not show a stale
     * spinner.
     */
    final void hideRefreshProgress() {
        if(refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop nulls the field. The bar is
     * enabled only while the service plays this playlist.
     */
    final void updateSeekBar() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar != null) {
            // If another playlist or none is playing, the bar is disabled and keeps whatever it
            // showed before.
            if(audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // trackTitleView is null after onStop or playTrack, so the title is refreshed
                    // from the service exactly then.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 means the service has no position yet, so the bar and label show the
                    // start.
                    if(currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means the service does not know it yet, so "0:00" is shown.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Progress ticks are scheduled one second apart and only while audio is
                    // actually playing.
                    if (audioService.isPlaying()) {
                        // Only one tick is scheduled here; further ticks depend on updateSeekBar
                        // being called again.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Installs a new listener on each call, replacing the previous one.
                progressBar.setOnSeekBarChangeListener(new Audio28216SeekListener(this));
                // The play and pause buttons follow the service state on every update.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Wraps a blink runnable bound to this activity. showPausedState starts blinking and onDestroy
     * stops it.
     */
    ProgressTicker progressTicker = new ProgressTicker(new Audio28216ButtonBlinkRunnable(this));
    /**
     * Posted one second ahead on the seek bar by updateSeekBar while audio plays.
     */
    Runnable progressUpdater = new Audio28216ProgressUpdater(this);

    /**
     * The playlist is passed to the manager through a static setter before the save intent is
     * sent. The service then writes whatever is current at that moment.
     */
    final void savePlaylist() {
        // The SAVE action with the same file name that loadPlaylist and expandPlaylist use.
        final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.action.SAVE", null, Audio28216.this, Audio28216_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio28216_playlist.json");
        // The static handoff happens before startService, matching the order in expandPlaylist.
        Audio28216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is notified before the default back handling finishes the activity.
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * @see View.OnClickListener
     */
    @Override
    public void onClick(final View view) {
        if(view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service again, so pressing play after
                    // another list has played switches back to this one.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio28216.this, audioService.getClass());
                        // Falls back to track 0 when no playlist is loaded. PLAYER_TYPE 0 matches
                        // the value sent at bind time in onStart.
                        intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop act on whatever the service is playing, even a track from
                        // another playlist.
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio28216.this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio28216.this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.prev:
                    // When the service plays another playlist, only the local cursor moves, and
                    // the list is redrawn to show it.
                    if(isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio28216.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moves the local cursor back one step; the adapter redraws so the new
                        // current row shows.
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if(isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio28216.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Advances the local cursor the way a manual next does, without starting
                        // playback.
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle_box:
                    // Toggles between the two modes, using the stored preference as the current
                    // state.
                    if(getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat_box:
                    // The current mode is read from the stored preference, so the cycle continues
                    // across restarts.
                    RepeatMode repeat = getRepeatMode();

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeat) {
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

                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu, and listOffset turns it into a
     * playlist index. An id of -1 is left to the superclass. The group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean handled = false;
        final int menuItemIndex = item.getItemId();

        if (menuItemIndex == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            // With listOffset 0, the menu for row 3 acts on playlist index 3.
            final int index = listOffset + menuItemIndex;
            int groupId = item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 match the ringtone, notification and alarm entries added in
                // onCreateContextMenu.
                case 1:
                    handled = true;

                    // The enabled flags are checked again, so a disabled action does nothing even
                    // if its item was added.
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;

                case 2:
                    handled = true;

                    if (notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;

                case 3:
                    handled = true;

                    if (alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }

                    break;

                // Group 4 shares one row's description, independent of what the service plays.
                case 4:
                    handled = true;

                    Intent shareIntent = null;

                    if(shareEnabled) {
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String shareMessage = describeItem(audioItem);
                                
                                // Falls back to the screen title, as createShareIntent does.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // startActivity is skipped when no intent was built; a toast has already
                        // told the user why.
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Group 6 is the track-info entry, the only one added only when the row's item
                // exists.
                case 6:
                    handled = true;

                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            trackInfoItem = item2;
                            // Dialog 3 is the progress dialog. onPrepareDialog starts loading the
                            // info for trackInfoItem.
                            showDialog(3);
                        }
                    }

                    break;

                // Group 11 downloads the row's track through the cache service.
                case 11:
                    handled = true;

                    if(playlist != null) {
                        AudioItem item11 = playlist.getItem(index);

                        // Streams and items that cannot be cached are skipped without a message.
                        if (item11 != null && item11.isDownloadable() && !item11.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                // Cases 11 and 12 differ only in the last argument here. The same
                                // choice is mirrored by the AUTOPLAY extra when the service is not
                                // bound.
                                cacheService.startDownload(item11.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", item11.getUri());
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    
                    break;

                // Group 12 sends the same download request as group 11, except for the autoplay
                // choice.
                case 12:
                    handled = true;

                    if(playlist != null) {
                        AudioItem item12 = playlist.getItem(index);

                        if (item12 != null && item12.isDownloadable() && !item12.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item12.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", item12.getUri());
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Group 13 cancels a download in progress for the row's URI.
                case 13:
                    handled = true;

                    // Cancelling needs the bound cache service. There is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item13 = playlist.getItem(index);

                        if(item13 != null) {
                            cacheService.cancelDownload(item13.getUri());
                        }
                    }
                    
                    break;

                // Groups 14 and 15 both start the row's track through playTrack.
                case 14:
                    playTrack(index);
                    handled = true;
                    break;

                case 15:
                    playTrack(index);
                    handled = true;
                    break;

                case 16:
                    handled = true;

                    if (audioService != null && playlist != null) {
                        // Pause applies only when this row is the track the service is currently
                        // on.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio28216.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 17:
                    handled = true;

                    if (audioService != null && playlist != null) {
                        // Stop applies only to the service's current track, as pause does.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio28216.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                // Group 18 rewinds: it resets the row's playback position to 0.
                case 18:
                    handled = true;

                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        boolean changed = false;

                        // For the current track, the player also seeks to 0. For any other row,
                        // only the stored cache position is reset, which needs the cache service.
                        if(isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if(cacheService != null) {
                                // The saved position for the URI is reset as well, when the cache
                                // service is bound.
                                cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            }

                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            changed = true;
                        }

                        // The rows are redrawn only if a position was actually reset.
                        if(changed) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Group 19 removes the row's cached file.
                case 19:
                    handled = true;

                    if(playlist != null) {
                        AudioItem item19 = playlist.getItem(index);

                        if(item19 != null) {
                            // Deleting works with or without a bound cache service, falling back
                            // to a DELETE intent.
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(item19.getUri());
                            } else {
                                final Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", item19.getUri());
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Any other group, such as one added by the superclass, goes to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // The player controls come from a stub in the list layout. If inflation yields no view,
        // the stub is hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own id instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            final View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView)controls.findViewById(R.id.track_title);

                if(textView != null) {
                    // If parsing fails, the title keeps its default color and the exception is
                    // dropped.
                    try { textView.setTextColor(ColorParser.parse("#bebebe")); } catch (IllegalArgumentException e) {}
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next are only wired here and are not kept in fields.
        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);

        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);

        if (view != null) {
            view.setOnClickListener(this);
        }

        // -1 marks the theme as not yet resolved.
        if(themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();

        // A long press on a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if (backgroundImage != null) {
            // The background image is loaded from resources into the background view.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio28216_background_image);
        }

        boolean needFetchTrackInfo = false;

        // Restores the track-info dialog state. A saved trackInfoItem means the info fetch was
        // still running, so needFetchTrackInfo is set.
        if(savedInstanceState != null) {
            // Each key read here is written in onSaveInstanceState under the same name.
            infoDialogVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(trackInfoItem != null) {
                needFetchTrackInfo = true;
            }

            itemTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            metadataText = savedInstanceState.getString("TrackInfoShoutcast");
            itemSummary = savedInstanceState.getString("TrackInfoDescription");
            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // Replayed by onCreateOptionsMenu once the refresh item exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRestore = false;

        // If the manager is already loading, its broadcast will deliver the playlist. Otherwise an
        // expandable list is loaded from JSON, and a fixed list is built straight from the
        // resource arrays.
        if(!Audio28216_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio28216_track_types, R.array.Audio28216_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 h × 60 × 60 × 1000. It drops to 0
                // while track info is being restored.
                loadPlaylist(!infoDialogVisible && !needFetchTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built synchronously with the same id and modes as the shell in
                // expandPlaylist, so the list shows before any broadcast arrives.
                playlist = new PlaylistBuilder(this)
                            .setId("Audio28216/playlist_247539_62321_28216")
                            .setTracks(this, R.array.Audio28216_track_files, R.array.Audio28216_track_titles, R.array.Audio28216_track_descriptions, R.array.Audio28216_track_types)
                            .setSource(PlaylistSource.AUTOMATIC)
                            .setPlaylistMode(getShuffleMode())
                            .setRepeatMode(getRepeatMode())
                            .setOwner(this.getClass().getName())
                            .build();

                // pendingRestore was just reset, so this call only fills and scrolls the list.
                refreshList(listView);
            }
        } else {
            // After recreation, the saved flags already hold these values, so they are recomputed
            // only on a fresh start.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio28216_track_types, R.array.Audio28216_track_files);
            }

            // If an expansion is already under way, the spinner is shown now, or when the menu
            // appears.
            if(Audio28216_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        ActivityHelper.setup(this);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display!=null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The cast holds for rows of the ListView registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = listOffset + info.position;

        // Items use info.position as their id and the group id as the action, matching
        // onContextItemSelected. No menu is built for rows outside the playlist.
        if(playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            
            if(item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The info entry is added only when the item exists, so group 6 always refers to a
                // real item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Also hidden without telephony, because setRingtone would refuse it anyway.
            if(ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        // Dialog ids: 0 is About, 2 is the track info view, 3 is the progress dialog shown while
        // info loads.
        switch (id) {
            case 0:
                // Dialog 0 is built by AboutDialogs.
                dialog = AboutDialogs.createAboutDialog(this);
                break;

            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio28216.this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new Audio28216ClickListener(this)).
                    setOnCancelListener(new Audio28216CancelListener(this)).
                    create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The progress dialog can be cancelled while info loads; a listener bound to this
                // activity handles that.
                progressDialog.setOnCancelListener(new Audio28216CancelTaskListener(this));

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is kept only when shareMenuEnabled is set; otherwise it is removed from
        // the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            
            if (shareMenuItem != null) {
                // The share intent is built once here, when the menu is created.
                ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();

                if (actionProvider != null) {
                    // The share provider keeps its history in this file name.
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Default items are inflated after the screen's own items.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh action is kept only for expandable playlists. A spinner request made before
        // the menu existed is applied here.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                showRefreshProgress();
            }
        } else {
            // refreshItem is cleared so a later spinner request is only kept pending.
            refreshItem = null;
            
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The tracker is notified before the superclass destroys the activity.
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        // The blinking time label stops with the screen.
        if (progressTicker != null) {
            progressTicker.stopBlinking();
        }

        // Cancels any running info fetch so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Only the reference is dropped; onStop has already released the binding.
        audioService = null;

        // Drops the background drawables so the destroyed view no longer holds the bitmap.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final int offset = listOffset + position;

        // A negative index is ignored, but the click is still passed to the superclass.
        if(offset >= 0) {
            // With listOffset 0, tapping row 2 plays track 2.
            playTrack(offset);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop from the menu sends the same stop intent as the stop button.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio28216.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Unlike the automatic paths, refresh always expands again, whatever the saved file
            // holds.
            case R.id.refresh:
                // The position is saved first, so refreshList can restore it after expansion
                // replaces the list.
                saveListPosition();
                expandPlaylist();
                handled = true;

                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            // Shuffle menu entries leave handled false, so the item is also passed to
            // ActionBarHelper and to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu are handled only when a playlist is loaded.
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
                // This action only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        // Unhandled items go to ActionBarHelper first and then to the superclass; || stops at the
        // first true.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The tracker is notified before the superclass pause.
        ActivityTracker.onPause(this);

        super.onPause();

        // Saved on every pause, so refreshList can restore the scroll position after a reload.
        saveListPosition();
        // Cleared on every pause, so the flag never outlives one configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its field is non-empty. Otherwise the heading, divider
        // and text are all hidden. A missing title shows track_has_no_title instead.
        if (id == 2) {
            // Nothing is filled unless dialog 2 was created and the visible flag is set.
            if(infoDialogVisible && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(textView != null) {
                    if(itemTitle != null && itemTitle.length() > 0) {
                        textView.setText(itemTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist section is shown or hidden as one unit: heading, line and text.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackArtist != null && trackArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The album section follows the same show-or-hide rule as the artist section.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The year section follows the same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The stream-metadata section shows metadataText under the same rule.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);


                if(metadataText != null && metadataText.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(metadataText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The description section is the only one that restores the saved scroll offset.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(itemSummary != null && itemSummary.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(itemSummary);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its content.
                            scrollView.post(new Audio28216ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // The item is copied to a local so the branches keep it even after trackInfoItem is
            // cleared.
            AudioItem item = trackInfoItem;

            if(item != null) {
                // Streams are queried remotely. Local items read metadata from the bundled asset
                // or from the URI.
                if(item.getSource().isLiveStream()) {
                    trackInfoItem = item;

                    Audio28216MetadataCallback callback = new Audio28216MetadataCallback(this, item);
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    // The remote task receives the stream URI as its only argument.
                    task.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    
                    Audio28216TrackInfoCallback callback = new Audio28216TrackInfoCallback(this, item);

                    if(item.isAsset()) {
                        trackInfoTask = new MetadataLoadTask(callback);

                        try {
                            String resName = item.getUri();

                            // Asset paths need the playlist folder, so a missing playlist is
                            // treated like a missing asset.
                            if(playlist == null) {
                                throw new IOException("Playlist not loaded");
                            }

                            String folder = playlist.getFolder();

                            if(folder != null && !"".equals(folder)) {
                                // The asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "x" and URI "a.mp3" give "x/a.mp3".
                                resName = folder + "/" + resName;
                            }

                            ((MetadataLoadTask)trackInfoTask).execute(getAssets().openFd(resName));
                        } catch(IOException e) {
                            e.printStackTrace();

                            // On failure the fetch state is cleared, so a recreated activity does
                            // not retry. The follow-up is posted, not run inline.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if(handler != null) {
                                handler.post(new Audio28216ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset items that are not streams are read by MetadataLoader from the
                        // URI string.
                        MetadataLoader task = new MetadataLoader(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // A null item means there is nothing to fetch, so only an error is posted.
                if(handler != null) {
                    // The error runnable is posted, matching the asset-failure path.
                    handler.post(new Audio28216TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int resId;

                PlaylistMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int resId;

                RepeatMode repeatMode = getRepeatMode();

                // A stored mode outside the three cases checks the off entry.
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Checking runs on every display of the menu, so changes made by the buttons show up here.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expanded playlist is expanded again, and a saved one is reloaded with the same
        // one-day maximum age used in onCreate.
        if (playlistExpandable) {
            // The tracker is notified only for expandable playlists.
            ActivityTracker.onRestart();
            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            PlaylistStatus status = Audio28216_PlaylistManager.readStatus(Audio28216.this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held in the field until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state saved before recreation is applied once, then dropped.
        if(listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change. onPause resets the flag.
        configChanging = true;
        // The superclass value is returned unchanged; this screen keeps no object of its own
        // across the change.
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key names written here must match those read in onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        AudioItem item = trackInfoItem;
        if(item != null) {
            // Only an unfinished fetch is saved. A null item writes no key, so onCreate reads null
            // back.
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putBoolean("ShowingTrackInfo", infoDialogVisible);

        // The scroll offset is captured only while the info dialog is showing.
        if (infoDialogVisible && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                scrollPosition = sv.getScrollY();
                // The offset is read from the dialog's scroll view at save time.
                outState.putInt("TrackInfoScrollY", scrollPosition);
            }
        }

        outState.putString("TrackInfoTitle", itemTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", metadataText);
        outState.putString("TrackInfoDescription", itemSummary);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // StatusText lets onCreate put the track title back before any service connects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
        // The player type is read again on each start, so a changed preference takes effect after
        // leaving and returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if no bind is connected or in flight. playTrack may already have started one.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, Audio28216.this, AudioService.class);
            // PLAYER_TYPE 0 matches the value the play button sends.
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache service is bound with a plain explicit intent, independent of the audio
            // binding.
            bindService(new Intent(Audio28216.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, keeping registration paired.
        if (audioServiceReceiver == null) {
            // The audio receiver hears state, text, position, track and error broadcasts from the
            // playback service.
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio28216$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio28216$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, save, expand and error results all reach one receiver.
            IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio28216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new Audio28216$PlaylistManagerReceiver(this);
            
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called last so the seek bar reflects the service if it is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless a save is already running.
        if (this.playlistExpandable) {
            // Saving is skipped while the manager is already saving, so two SAVE requests do not
            // overlap.
            if (!Audio28216_PlaylistManager.isSaving(Audio28216.this)) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled before unbinding, so it stops with the screen.
        if(cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding resets both flags so onStart binds again.
        if (serviceBound) {
            // A bind that is requested but not yet connected is not unbound here, so bindRequested
            // stays set.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered once and its field nulled, which lets onStart register a
        // fresh one.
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

        // These view references are nulled so they are looked up again on the next start.
        trackTitleView = null;
        progressBar = null;

        // Removes the spinner and drops any pending request, because the menu may be rebuilt
        // before the next start.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
